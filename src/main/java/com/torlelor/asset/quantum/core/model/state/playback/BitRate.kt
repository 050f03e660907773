/*
 * Holds playback bit-rate readings: current, previous and maximum rates, plus the content time
 * elapsed at the current and previous rates. shouldPopulate reports whether a flat map has any of
 * the five source keys, and the map constructor then copies those values into the Gson-named
 * fields.
 */
package com.torlelor.asset.quantum.core.model.state.playback

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class BitRate(
    @SerializedName("currentBitRateBps")
    var currentBitRateBps: Int? = null,
    @SerializedName("previousBitRateBps")
    var previousBitRateBps: Int? = null,
    @SerializedName("contentElapsedAtCurrentBitRateMs")
    var contentElapsedAtCurrentBitRateMs: Long? = null,
    @SerializedName("contentElapsedAtPreviousBitRateMs")
    var contentElapsedAtPreviousBitRateMs: Long? = null,
    @SerializedName("maxBitRateBps")
    var maxBitRateBps: Int? = null
) : BaseModel() {
    /**
     * Each value is cast, not converted, so a rate stored as a Long throws ClassCastException,
     * while absent keys give null; maxBitRateBps is read under its unprefixed name.
     */
    constructor(data: Map<String, Any?>) : this(
        currentBitRateBps = (data["plbkBtRtCurrBtRtBps"] as Int?),
        previousBitRateBps = (data["plbkBtRtPrevBtRtBps"] as Int?),
        contentElapsedAtCurrentBitRateMs = (data["plbkBtRtCtntElapsedAtCurrBtRtMs"] as Long?),
        contentElapsedAtPreviousBitRateMs = (data["plbkBtRtCtntElapsedAtPrevBtRtMs"] as Long?),
        maxBitRateBps = (data["maxBitRateBps"] as Int?)
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("plbkBtRtCurrBtRtBps") ||
                data.containsKey("plbkBtRtPrevBtRtBps") ||
                data.containsKey("plbkBtRtCtntElapsedAtCurrBtRtMs") ||
                data.containsKey("plbkBtRtCtntElapsedAtPrevBtRtMs") ||
                data.containsKey("maxBitRateBps")
        }
    }
}
