/*
 * Handles the end of a scrub. It closes the timing window the same way the start handler does,
 * sets the video position to where scrubbing ended, and then builds the TrickPlay with both the
 * start position saved by PlaybackTrickPlayStartHandler and the end position from this event. The
 * heartbeat timer restarts only if playback is not paused, which matches the stop at scrub start.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.playback.TrickPlay
import java.util.concurrent.TimeUnit

class PlaybackTrickPlayStopHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    playbackModel: PlaybackModel
) : PlaybackEventHandler("playbackTrickPlayStop", data, options, playbackModel) {
    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)
        // This keeps a triggeredBy value set by the caller or by the base handler, whereas the
        // start handler always overwrites it.
        if (message.triggeredBy == null) {
            message.triggeredBy = "user"
        }

        val elapsedRealtime = elapsedRealtime
        val trickPlay = TrickPlay(data)

        // Same split as at scrub start: if a pause mark exists, no content time is counted since
        // the last event.
        playbackModel.contentElapsed = if (playbackModel.pausedTime != null) {
            0L
        } else {
            elapsedRealtime - playbackModel.startedTime
        }
        playbackModel.timeElapsed =
            elapsedRealtime - if (playbackModel.pausedTime != null) playbackModel.pausedTime!! else playbackModel.startedTime

        playbackModel.startedTime = elapsedRealtime
        playbackModel.pausedTime = if (state.name == "playing") null else elapsedRealtime

        // An unknown position stays unknown. A reported scrub end takes priority over adding the
        // content time that elapsed.
        state.currentVideoPosition?.let {
            state.currentVideoPosition = if (trickPlay.scrubEndPositionSec != null) {
                trickPlay.scrubEndPositionSec
            } else {
                (it + TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!)).toInt()
            }
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()

        val trickPlay = TrickPlay(data)
        // The end event's data may lack the start position, so the value saved at scrub start is
        // copied in here.
        trickPlay.scrubStartPositionSec = playbackModel.seekStartPosition?.toInt()
        state.playback?.trickPlay = trickPlay
        // This is cleared so that a later scrub cannot inherit a stale start position.
        playbackModel.seekStartPosition = null

        // pausedTime is null only when handleState saw a state named "playing".
        if (playbackModel.pausedTime == null) {
            playbackModel.startHeartbeatTimer()
        }
    }
}
