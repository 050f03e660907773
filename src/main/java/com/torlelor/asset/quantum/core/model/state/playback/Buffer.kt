/*
 * Holds the playback buffer length, filled from the map key plbkBufferLengthMs once shouldPopulate
 * finds that key.
 */
package com.torlelor.asset.quantum.core.model.state.playback

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Buffer(
    @SerializedName("bufferLengthMs")
    var bufferLengthMs: Int? = null
) : BaseModel() {
    /**
     * The cast throws if the value is present but not an Int.
     */
    constructor(data: Map<String, Any?>) : this(
        bufferLengthMs = (data["plbkBufferLengthMs"] as Int?)
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("plbkBufferLengthMs")
        }
    }
}
