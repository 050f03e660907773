/*
 * After the state is entered, copies segment info read from the event data onto the state's
 * playback.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Playback

class SetSegmentInfoHandler(data: Map<String, Any?>): EventHandler("setSegment", data, null) {

    override fun handleState(visit: Visit, state: State) {
        // Do nothing
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)

        // Runs only when the plbkSegmentInfo key is present. A temporary Playback is built from
        // the whole data just to read its segmentInfo, and nothing is stored when playback is
        // null.
        if (data.containsKey("plbkSegmentInfo")) {
            val tmpPlayback = Playback(data)
            state.playback?.segmentInfo = tmpPlayback.segmentInfo
        }
    }
}
