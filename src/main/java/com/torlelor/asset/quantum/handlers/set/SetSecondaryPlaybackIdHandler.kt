package com.torlelor.asset.quantum.handlers.set

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.handlers.SetHandler

/**
 * Sets the secondary playback id on the content stream, if one exists.
 */
class SetSecondaryPlaybackIdHandler(data: Map<String, Any?>) :
    SetHandler("setSecondaryPlaybackId", data) {

    override fun handleSet(visit: Visit, state: State) {
        // Nothing is written when content or stream is null, because this handler never creates
        // them.
        data["secondaryPlaybackId"]?.let {
            state.content?.stream?.secondaryPlaybackId = it.toString()
        }
    }
}
