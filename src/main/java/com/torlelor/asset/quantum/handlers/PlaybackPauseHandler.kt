/*
 * Handles a pause event: it stops the heartbeat timer, works out how much content played since
 * start, stores the pause time in the shared playback model, and advances the state's current
 * video position by that played time.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import java.util.concurrent.TimeUnit

class PlaybackPauseHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?, playbackModel: PlaybackModel) :
    PlaybackEventHandler("playbackPause", data, options, playbackModel) {
    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        playbackModel!!.stopHeartbeatTimer()
        val timestamp = elapsedRealtime

        // Record delta between start/pause
        playbackModel.contentElapsed = playbackModel.pausedTime?.let {
            //playback was already paused, no content elapsed since then
            return@let 0L
        } ?: let {
            // Example: started at 10000 ms and paused at 25000 ms gives 15000 ms; a second pause
            // while already paused yields 0, so the same time isn't counted twice.
            timestamp - playbackModel.startedTime
        }

        // Measures wall time from the previous pause if there was one, else from start; pausedTime
        // stays set until the start handler clears it.
        playbackModel.timeElapsed =
            timestamp - (playbackModel.pausedTime ?: playbackModel.startedTime)
        playbackModel.pausedTime = timestamp

        // Update current video position based on content elapsed (if available)
        state.currentVideoPosition = state.currentVideoPosition?.let {
            (it + TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!)).toInt()
        }
    }
}
