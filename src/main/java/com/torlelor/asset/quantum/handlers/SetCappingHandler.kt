/*
 * Stores the playbackCapping value as a string on the state's playback after the state is entered.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class SetCappingHandler(data: Map<String, Any?>): EventHandler("setPlaybackCapping", data, null) {

    override fun handleState(visit: Visit, state: State) {
        // Do nothing
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        val capping = data["playbackCapping"]
        // A missing or null value leaves the capping unchanged, and nothing is stored when
        // playback is null.
        capping?.let {
            state.playback?.capping = it.toString()
        }
    }

}
