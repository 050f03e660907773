/*
 * Handles a bitrate change by stopping the heartbeat, measuring time since the last start or
 * pause, advancing the video position, and recording the old and new bitrates before restarting
 * the heartbeat unless playback is paused.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.playback.BitRate
import java.util.concurrent.TimeUnit

class BitrateHandler(name : String,
                     data : Map<String, Any?>,
                     options: Map<EventOptions, Any?>? = null,
                     playbackModel: PlaybackModel)
    : PlaybackEventHandler(name, data, options, playbackModel) {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        playbackModel.stopHeartbeatTimer()

        message.triggeredBy = "application"

        val elapsed = elapsedRealtime
        // Example: startedTime 10000 and elapsed 14500 give 4500 for both values, move startedTime
        // to 14500 and add 4 seconds to the position; if paused at 12000 instead, contentElapsed
        // is 0 and timeElapsed 2500.
        playbackModel.contentElapsed = if (playbackModel.pausedTime != null) 0 else elapsed - playbackModel.startedTime
        playbackModel.timeElapsed = if (playbackModel.pausedTime != null) elapsed - playbackModel.pausedTime!! else elapsed - playbackModel.startedTime

        if (playbackModel.pausedTime == null) playbackModel.startedTime = elapsed // reset the playback started timestamp to the elapsedTime

        state.currentVideoPosition = state.currentVideoPosition?.plus(TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt())
    }

    override fun afterStateChange() {
        super.afterStateChange()
        val batterate = BitRate(data)
        // Record the new and previous bit rate
        state.playback?.bitRate = BitRate(batterate.currentBitRateBps, playbackModel.currentBitRateBps, 0L, playbackModel.contentElapsed, playbackModel.maxBitrateBps)
        playbackModel.apply {
            currentBitRateBps = batterate.currentBitRateBps
        }

        // If the active state is not paused, start the timer
        if (playbackModel.pausedTime == null) playbackModel.startHeartbeatTimer()
    }

}
