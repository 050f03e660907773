/*
 * Opens an ad break. It stops the heartbeat, closes the content interval that ran up to now,
 * advances the video position by that interval, and puts a fresh break record on the state. The
 * time stored in the playback model's ad record is what AdBreakStopHandler later subtracts to get
 * the break length.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.Ad
import java.util.concurrent.TimeUnit

class AdBreakStartHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?, playbackModel: PlaybackModel)
    : PlaybackEventHandler("adBreakStart", data, options, playbackModel) {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        playbackModel.stopHeartbeatTimer()

        val message = message
        message.category = "ad"

        // A trigger supplied by the caller is kept; only a missing one gets the default.
        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        val elapsed = elapsedRealtime

        playbackModel.apply {
            ad.adBreakStartTime = elapsed
            // No content time counts while paused. Otherwise it is the time since the live mark:
            // startedTime 10000 and now 25500 give 15500 ms.
            contentElapsed = if (pausedTime != null) {
                0
            } else {
                elapsed - startedTime
            }
            val count = if (pausedTime != null) pausedTime!! else startedTime
            timeElapsed = elapsed - count
            // Moves whichever mark was in use to now, so the next event measures from the break
            // start.
            if (pausedTime != null) {
                pausedTime = elapsed
            } else {
                startedTime = elapsed
            }
        }

        // Seconds are truncated: 15500 ms adds 15, so a position of 100 becomes 115.
        if (state.currentVideoPosition != null) {
            state.currentVideoPosition = state.currentVideoPosition?.plus(
                    TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt()
            )?.toInt()
        }

        val ad = Ad(data)
        ad.adBreakStartTimestamp = timestamp
        if (state.currentVideoPosition != null) {
            ad.adBreakStartPositionSec = state.currentVideoPosition
        }

        // Replaces any earlier ad record instead of merging into it.
        state.ad = ad
    }

    override fun afterStateChange() {
        super.afterStateChange()
        // The heartbeat resumes only after the state change has been applied.
        playbackModel.startHeartbeatTimer()
    }
}
