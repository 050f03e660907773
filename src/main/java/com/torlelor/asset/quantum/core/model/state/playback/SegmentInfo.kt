/*
 * Holds one media segment's details as a Gson-serializable model. It can be built from a single
 * URL or from a flat map whose keys carry a segmentInfo prefix rather than the serialized names.
 */
package com.torlelor.asset.quantum.core.model.state.playback

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class SegmentInfo constructor(
    @SerializedName("segmentIsAd")
    var segmentIsAd: Boolean? = null,
    @SerializedName("queryParameters")
    var queryParameters: String? = null,
    @SerializedName("sequenceNumber")
    var sequenceNumber: Int? = null,
    @SerializedName("segmentUrl")
    var segmentUrl: String? = null,
    @SerializedName("sizeBytes")
    var sizeBytes: Int? = null,
    @SerializedName("downloadDurationMs")
    var downloadDurationMs: Int? = null,
    @SerializedName("ipAddress")
    var ipAddress: String? = null
): BaseModel() {

    /**
     * Sets the first three fields to null and leaves size, duration and IP address at their null
     * defaults.
     */
    constructor(segmentUrl: String): this(null, null, null, segmentUrl)

    /**
     * A missing key gives null. A present value of another type, such as a Long for an Int field,
     * throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(data: Map<String, Any?>) : this(
        data["segmentInfoIsAd"] as Boolean?,
        data["segmentInfoQueryParameters"] as String?,
        data["segmentInfoSequenceNumber"] as Int?,
        data["segmentInfoUrl"] as String?,
        data["segmentInfoSizeBytes"] as Int?,
        data["segmentInfoDownloadDurationMs"] as Int?,
        data["segmentInfoIpAddress"] as String?
    )

}
