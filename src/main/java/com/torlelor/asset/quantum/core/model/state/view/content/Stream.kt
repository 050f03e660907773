/*
 * Holds the time a viewed stream started, read from the flat map's "streamStartTimestamp" key or
 * copied from the state-model Stream.
 */
package com.torlelor.asset.quantum.core.model.state.view.content

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Stream(
        @SerializedName("startTimestamp")
        var startTimestamp: Long? = null
) : BaseModel() {
    /**
     * The cast accepts only a Long or null; a value of another numeric type, such as an Int,
     * throws ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
            startTimestamp = data["streamStartTimestamp"] as Long?
    )

    constructor(stream: com.torlelor.asset.quantum.core.model.state.content.Stream) : this(
            startTimestamp = stream.startTimestamp
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("streamStartTimestamp")
        }
    }
}
