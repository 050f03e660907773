package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import java.util.concurrent.TimeUnit

class PlaybackHeartbeatHandler(
    data: Map<String, *>,
    options: Map<EventOptions, *>?,
    playbackModel: PlaybackModel
) : PlaybackEventHandler("playbackHeartbeat", data, options, playbackModel) {

    /**
     * Each heartbeat closes the current interval and opens a new one at now. Example: startedTime
     * 10000, now 40000, not paused, gives 30000 ms of content.
     */
    override fun handleState(visit: Visit, state: State) {
        playbackModel.stopHeartbeatTimer()

        message.triggeredBy = "application"
        message.category = "playback"
        val currentTimestamp = elapsedRealtime

        playbackModel.contentElapsed = playbackModel.pausedTime?.let {
            0
        } ?: currentTimestamp - playbackModel.startedTime

        playbackModel.timeElapsed =
            currentTimestamp - (playbackModel.pausedTime ?: playbackModel.startedTime)
        // The pause is cleared and startedTime moved to now, so the next heartbeat measures only
        // the new interval.
        playbackModel.pausedTime = null

        playbackModel.startedTime = currentTimestamp
        state.currentVideoPosition = state.currentVideoPosition?.plus(
            TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt()
        )
    }

    override fun afterStateChange() {
        super.afterStateChange()
        // The timer is restarted after the state change so the next heartbeat is scheduled only
        // once this one has been recorded.
        playbackModel.startHeartbeatTimer()
    }
}
