/*
 * Stores the id3Tags flag from the data on the state's content stream, creating the content and
 * stream objects when absent so the null-safe write is never skipped.
 */
package com.torlelor.asset.quantum.handlers.set

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Content
import com.torlelor.asset.quantum.core.model.state.content.Stream
import com.torlelor.asset.quantum.handlers.SetHandler

/**
 * Sets the id3Tags value in state as per information received.
 */
class SetId3TagsHandler(data: Map<String, Any?>) : SetHandler("setId3Tags", data) {

    override fun handleSet(visit: Visit, state: State) {
        if (state.content == null) {
            state.content = Content()
        }
        if (state.content?.stream == null) {
            state.content?.stream = Stream()
        }

        // A missing key clears the flag to null, and a non-Boolean value makes the cast throw.
        state.content?.stream?.id3Tags = data["id3Tags"] as Boolean?
    }
}
