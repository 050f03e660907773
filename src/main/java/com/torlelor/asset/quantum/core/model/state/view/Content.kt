/*
 * Views of playback content, built either from a flat key-value map or from the matching state
 * model, with optional identifier and stream parts that Gson serializes under their SerializedName
 * names.
 */
package com.torlelor.asset.quantum.core.model.state.view

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.state.view.content.Identifiers
import com.torlelor.asset.quantum.core.model.state.view.content.Stream
import com.google.gson.annotations.SerializedName

data class Content(
        @SerializedName("identifiers")
        var identifiers: Identifiers? = null,

        @SerializedName("stream")
        var stream: Stream? = null

) : BaseModel() {
    /**
     * Each part is built from the same flat map only when its own shouldPopulate finds one of its
     * keys, so {"tmsProgramId": "P1"} gives identifiers with that id and a null stream.
     */
    constructor(data: Map<String, Any?>) : this(
            identifiers = if (Identifiers.shouldPopulate(data)) Identifiers(data) else null,
            stream = if (Stream.shouldPopulate(data)) Stream(data) else null
    )

    constructor(content: com.torlelor.asset.quantum.core.model.state.Content) : this(
            identifiers = content.identifiers?.let { Identifiers(it) },
            stream = content.stream?.let { Stream(it) }
    )

    companion object {
        // True exactly when the map constructor would set at least one part to non-null.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return Identifiers.shouldPopulate(data) || Stream.shouldPopulate(data)
        }
    }
}
