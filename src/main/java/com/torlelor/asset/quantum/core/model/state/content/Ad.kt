/*
 * Holds the state of an ad and its ad break. It is built either by Gson from JSON whose keys match
 * the @SerializedName values, or from a flat map whose keys use an "ad" prefix and shorter names.
 * Callers can check the map with shouldPopulate before building an Ad from it.
 */
package com.torlelor.asset.quantum.core.model.state.content

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so Gson or the map constructor can leave any of
 * them unset without error.
 */
data class Ad (
    @SerializedName("id")
    var id: String? = null,

    @SerializedName("number")
    var number: Int? = null,

    @SerializedName("title")
    var title: String? = null,

    @SerializedName("startTimestamp")
    var startTimestamp: Long? = null,

    @SerializedName("adBreakStartTimestamp")
    var adBreakStartTimestamp: Long? = null,

    @SerializedName("adBreakStartPositionSec")
    var adBreakStartPositionSec: Int? = null,

    @SerializedName("adBreakNumber")
    var adBreakNumber: Int? = null,

    @SerializedName("commodityCode")
    var commodityCode: String? = null,

    @SerializedName("vast")
    var vast: Map<String, String>? = null,

    @SerializedName("campaign")
    var campaign: String? = null,

    @SerializedName("adBreakElapsedMs")
    var adBreakElapsedMs: Int? = null,

    @SerializedName("adDurationSec")
    var adDurationSec: Int? = null,

    @SerializedName("adElapsedMs")
    var adElapsedMs: Int? = null,

    @SerializedName("adStoppedReason")
    var adStoppedReason: String? = null,

    @SerializedName("deviceAdId")
    var deviceAdId: String? = null,

    ) : BaseModel() {

    companion object {
        /**
         * Returns true once one of the listed keys is present, even if its value is null, because
         * containsKey checks for the key and not its value. An empty map returns false.
         */
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("adId") ||
                    data.containsKey("adNbr") ||
                    data.containsKey("adTitle") ||
                    data.containsKey("adStartTs") ||
                    data.containsKey("adBreakStartTs") ||
                    data.containsKey("adBreakStartPosSec") ||
                    data.containsKey("adBreakNumber") ||
                    data.containsKey("adBreakElapsedMs") ||
                    data.containsKey("adDurSec") ||
                    data.containsKey("adElapsedMs") ||
                    data.containsKey("adStoppedReason") ||
                    data.containsKey("adDeviceAdId")
        }
    }

    /**
     * Maps each flat key to its field, such as "adNbr" to number and "adDurSec" to adDurationSec.
     * A missing key or a null value gives null. Each as-cast throws ClassCastException when a
     * present value has another type, so "adStartTs" must hold a Long and not an Int. The cast to
     * Map<String, String> is unchecked, so wrong entry types fail only later, when the entries are
     * used.
     */
    constructor(data: Map<String, Any?>) : this(
        id = data["adId"] as String?,
        number = data["adNbr"] as Int?,
        title = data["adTitle"] as String?,
        startTimestamp = data["adStartTs"] as Long?,
        adBreakStartTimestamp = data["adBreakStartTs"] as Long?,
        adBreakStartPositionSec = data["adBreakStartPosSec"] as Int?,
        adBreakNumber = data["adBreakNumber"] as Int?,
        commodityCode = data["adCommodityCode"] as String?,
        vast = data["adVast"] as Map<String, String>?,
        campaign = data["adCampaign"] as String?,
        adBreakElapsedMs = data["adBreakElapsedMs"] as Int?,
        adDurationSec = data["adDurSec"] as Int?,
        adElapsedMs = data["adElapsedMs"] as Int?,
        adStoppedReason = data["adStoppedReason"] as String?,
        deviceAdId = data["adDeviceAdId"] as String?
    )
}
