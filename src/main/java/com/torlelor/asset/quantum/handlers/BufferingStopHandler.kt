/*
 * Handles buffering stop by ending the pause that buffering started and restarting the content
 * clock at this moment, then, in afterStateChange, recording how long buffering lasted and
 * resuming the heartbeat when playback is not paused.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import java.util.concurrent.TimeUnit

class BufferingStopHandler(data : Map<String, Any?>,
                           options: Map<EventOptions, Any?>? = null,
                           playbackModel: PlaybackModel)
    : PlaybackEventHandler("bufferingStop", data, options, playbackModel) {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        if (message.triggeredBy == null) message.triggeredBy = "application"

        val elapsed = elapsedRealtime
        playbackModel.apply {
            contentElapsed = 0
            // pausedTime must already be set, as buffering start does, or this throws; it stays
            // set unless the state name is "playing".
            timeElapsed = elapsed - pausedTime!!
            pausedTime = if (state.name == "playing") null else elapsed
        }

        playbackModel.startedTime = elapsed // reset the playback started timestamp to the elapsedTime

        state.currentVideoPosition?.let {
            state.currentVideoPosition = state.currentVideoPosition?.plus(TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt())
        }
    }

    /**
     * Example: buffering started at 17500 and this runs at 20000, so bufferingTimeMs is 2500.
     */
    override fun afterStateChange() {
        super.afterStateChange()
        // Set the time spent buffering
        state.playback?.bufferingTimeMs = (elapsedRealtime - playbackModel.bufferingStartTimestamp).toInt()

        // If the active state is not paused, start the timer
        if (playbackModel.pausedTime == null) playbackModel.startHeartbeatTimer()
    }
}
