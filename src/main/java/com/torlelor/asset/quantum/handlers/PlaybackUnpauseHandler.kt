/*
 * Handles resuming after a pause. handleState measures how long the pause lasted, records no
 * content time, and starts a new window at the current clock. afterStateChange restarts the
 * heartbeat timer if the resulting state is playing.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class PlaybackUnpauseHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    playbackModel: PlaybackModel
) : PlaybackEventHandler("playbackUnpause", data, options, playbackModel) {
    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        val elapsedRealtime = elapsedRealtime

        // Content did not advance while paused, so this is zero rather than a clock difference.
        playbackModel.contentElapsed = 0L
        // This requires a pause mark from an earlier event; if pausedTime is null, the !! throws.
        playbackModel.timeElapsed = (elapsedRealtime - playbackModel.pausedTime!!)
        playbackModel.pausedTime = if (state.name == "playing") null else elapsedRealtime
        playbackModel.startedTime = (elapsedRealtime)
    }

    override fun afterStateChange() {
        super.afterStateChange()
        if (playbackModel.pausedTime == null) {
            playbackModel.startHeartbeatTimer()
        }
    }
}
