/*
 * Handles a stop event: it stops the heartbeat timer, computes the content time and wall time
 * elapsed since start or the last pause, advances the current video position by the content time,
 * and resets the shared playback model once the stop state has been entered.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import java.util.concurrent.TimeUnit

class PlaybackStopHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?, playbackModel: PlaybackModel) :
    PlaybackEventHandler("playbackStop", data, options, playbackModel) {
    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        playbackModel!!.stopHeartbeatTimer()
        // Content time is 0 when paused or never started; for example, started at 10000 ms and
        // stopped unpaused at 40000 ms gives 30000 ms, moving the position forward 30 s.
        val timestamp = elapsedRealtime

        // Record delta between start/pause
        playbackModel.contentElapsed = if (playbackModel.pausedTime != null || playbackModel.startedTime <= 0) 0L else timestamp - playbackModel.startedTime

        playbackModel.timeElapsed = if (playbackModel.pausedTime != null) timestamp - playbackModel.pausedTime!! else if (playbackModel.startedTime > 0) timestamp - playbackModel.startedTime else 0

        // Update current video position based on content elapsed
        state.also {
            it.currentVideoPosition = it.currentVideoPosition?.let {
                (it + TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!)).toInt()
            }
        }
    }


    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        playbackModel!!.reset()
    }
}
