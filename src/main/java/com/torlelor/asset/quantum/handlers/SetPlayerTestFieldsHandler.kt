/*
 * After the state is entered, builds frame and buffer data from the event map and attaches each to
 * the state's playback.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.playback.Buffer
import com.torlelor.asset.quantum.core.model.state.playback.Frames

class SetPlayerTestFieldsHandler(data: Map<String, Any?>): EventHandler("setPlayerTestFields", data, null) {

    override fun handleState(visit: Visit, state: State) {
        // Do nothing
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        // Each part is built only when its shouldPopulate check passes, so one can be updated
        // without the other. When playback is null, neither is stored.
        if (Frames.shouldPopulate(data)) {
            val frames = Frames(data)
            state.playback?.frames = frames
        }
        if (Buffer.shouldPopulate(data)) {
            val buffer = Buffer(data)
            state.playback?.buffer = buffer
        }
    }


}
