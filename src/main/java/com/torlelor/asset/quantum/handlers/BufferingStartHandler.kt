/*
 * Handles buffering start by stopping the heartbeat, crediting content played since the last start
 * to the video position, and marking the model paused at this moment so later events measure from
 * it.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import java.util.concurrent.TimeUnit

class BufferingStartHandler(data : Map<String, Any?>,
                            options: Map<EventOptions, Any?>? = null,
                            playbackModel: PlaybackModel
)
    : PlaybackEventHandler("bufferingStart", data, options, playbackModel) {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        playbackModel.stopHeartbeatTimer()

        message.triggeredBy = "application"

        val elapsed = elapsedRealtime
        playbackModel.contentElapsed = if (playbackModel.pausedTime != null) 0 else elapsed - playbackModel.startedTime
        // If already paused, time is measured from the pause; for example pausedTime 12000 and
        // elapsed 15000 give 3000, with contentElapsed 0.
        playbackModel.timeElapsed = elapsed - (playbackModel.pausedTime ?: playbackModel.startedTime)

        playbackModel.apply {
            pausedTime = elapsed
            bufferingStartTimestamp = elapsed
        }

        state.currentVideoPosition = state.currentVideoPosition?.plus(TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt())
    }
}
