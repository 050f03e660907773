/*
 * Carries trick-play scrub speed, type and start and end positions, read from a flat map with
 * plbkTrickPlay keys. Callers can check shouldPopulate first to learn whether the map holds any of
 * these keys.
 */
package com.torlelor.asset.quantum.core.model.state.playback

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class TrickPlay(
        @SerializedName("scrubSpeed")
    var scrubSpeed: String? = null,

        @SerializedName("scrubType")
    var scrubType: String? = null,

        @SerializedName("scrubStartPositionSec")
    var scrubStartPositionSec: Int? = null,

        @SerializedName("scrubEndPositionSec")
    var scrubEndPositionSec: Int? = null
) : BaseModel() {

    /**
     * Absent keys become null, so an unrelated map yields an all-null object. A value of the wrong
     * type throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(data: Map<String, Any?>) : this(
        data["plbkTrickPlayScrubSpeed"] as String?,
        data["plbkTrickPlayScrubType"] as String?,
        data["plbkTrickPlayScrubStartPosSec"] as Int?,
        data["plbkTrickPlayScrubEndPosSec"] as Int?
    )

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun shouldPopulate(data: Map<String, Any?>) : Boolean {
            // Tests only whether a key is present, so a key mapped to null still returns true.
            return data.containsKey("plbkTrickPlayScrubSpeed") ||
                    data.containsKey("plbkTrickPlayScrubType") ||
                    data.containsKey("plbkTrickPlayScrubStartPosSec") ||
                    data.containsKey("plbkTrickPlayScrubEndPosSec")
        }
    }
}
