/*
 * Records the viewport and video resolution strings on the state's playback, creating the playback
 * object first when it is absent.
 */
package com.torlelor.asset.quantum.handlers.set

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Playback
import com.torlelor.asset.quantum.handlers.SetHandler

/**
 * Sets view port resolution & video resolution as per information received.
 */
class SetResolutionHandler(data: Map<String, Any?>) : SetHandler("setResolution", data) {

    override fun handleSet(visit: Visit, state: State) {
        if (state.playback == null) {
            state.playback = Playback()
        }

        state.playback?.apply {
            // Each key is written only when it is present and non-null, so a call carrying just
            // one resolution keeps the other. Any value type is stored through toString.
            data["viewPortResolution"]?.let {
                viewPortResolution = it.toString()
            }
            data["videoResolution"]?.let {
                videoResolution = it.toString()
            }
        }
    }
}
