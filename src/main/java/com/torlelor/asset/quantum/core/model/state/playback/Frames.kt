/*
 * Carries dropped-frame and frame-rate counts, built from a map once shouldPopulate finds either
 * of its two "plbk" keys.
 */
package com.torlelor.asset.quantum.core.model.state.playback

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Frames(
    @SerializedName("droppedFrames")
    var droppedFrames: Int? = null,
    @SerializedName("frameRate")
    var frameRate: Int? = null
) : BaseModel() {

    /**
     * Each value must be a boxed Int or absent; a Long or Double fails the cast.
     */
    constructor(data: Map<String, Any?>) : this (
        data["plbkDroppedFrames"] as Int?,
        data["plbkFrameRate"] as Int?
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {

            return (data.containsKey("plbkDroppedFrames") ||
                data.containsKey("plbkFrameRate"))
        }
    }
}
