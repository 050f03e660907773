/*
 * Holds nine optional content identifier strings, filled either by Gson under the annotated names
 * or from a flat map whose keys differ from those names. shouldPopulate reports whether that map
 * carries any of those keys, so a caller can build the object only then and leave the group null
 * otherwise.
 */
package com.torlelor.asset.quantum.core.model.state.content

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Identifiers (
    @SerializedName("dvrRecordingId")
    var dvrRecordingId: String? = null,

    @SerializedName("providerAssetId")
    var providerAssetId: String? = null,

    @SerializedName("platformSeriesId")
    var platformSeriesId: String? = null,

    @SerializedName("tmsSeriesId")
    var tmsSeriesId: String? = null,

    @SerializedName("tmsProgramId")
    var tmsProgramId: String? = null,

    @SerializedName("tmsGuideId")
    var tmsGuideId: String? = null,

    @SerializedName("launchedSource")
    var launchedSource: String? = null,

    @SerializedName("tmsSeriesConnectorId")
    var tmsSeriesConnectorId: String? = null,

    @SerializedName("queryId")
    var queryId: String? = null
) : BaseModel() {

    /**
     * Reads each value under its map key, mostly prefixed ctntId, though tmsSeriesId is unprefixed
     * and launchedSource comes from contentLaunchedSource. A missing key yields null, while a
     * non-String value throws ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
        data["ctntIdDvrRecordingId"] as String?,
        data["ctntIdProviderAssetId"] as String?,
        data["ctntIdPlatformSeriesId"] as String?,
        data["tmsSeriesId"] as String?,
        data["ctntIdTmsProgramId"] as String?,
        data["ctntIdTmsGuideId"] as String?,
        data["contentLaunchedSource"] as String?,
        data["ctntIdTmsSeriesConnectorId"] as String?,
        data["ctntIdQueryId"] as String?
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // Uses containsKey, so a key mapped to null still counts as present and makes this
            // return true.
            return data.containsKey("ctntIdTmsProgramId") ||
                    data.containsKey("ctntIdTmsGuideId") ||
                    data.containsKey("tmsSeriesId") ||
                    data.containsKey("ctntIdProviderAssetId") ||
                    data.containsKey("ctntIdDvrRecordingId") ||
                    data.containsKey("ctntIdPlatformSeriesId") ||
                    data.containsKey("contentLaunchedSource") ||
                    data.containsKey("ctntIdTmsSeriesConnectorId") ||
                    data.containsKey("ctntIdQueryId")
        }
    }
}
