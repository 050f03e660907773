/*
 * Handles the start of a scrub through playback by closing the timing window opened by the
 * previous playback event and recording where scrubbing began. handleState runs the base playback
 * handling first and stops the heartbeat timer. It then splits the elapsed time on the shared
 * PlaybackModel into content time and wall-clock time, starts a new window at the current clock,
 * and moves the video position. afterStateChange attaches the parsed TrickPlay to the playback
 * state, and PlaybackTrickPlayStopHandler later reads the saved seekStartPosition.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.playback.TrickPlay
import java.util.concurrent.TimeUnit

class PlaybackTrickPlayStartHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    playbackModel: PlaybackModel
) : PlaybackEventHandler("playbackTrickPlayStart", data, options, playbackModel) {
    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        playbackModel.stopHeartbeatTimer()

        message.triggeredBy = "user"

        val elapsedRealtime = elapsedRealtime

        val trickPlay= TrickPlay(data)

        // Content only advances while unpaused. Example: startedTime 10000 and now 13500 with no
        // pause gives contentElapsed 3500; if pausedTime were 12000, contentElapsed is 0 and
        // timeElapsed is 1500.
        playbackModel.contentElapsed = if (playbackModel.pausedTime != null) {
            0L
        } else {
            elapsedRealtime - playbackModel.startedTime
        }

        playbackModel.timeElapsed =
            elapsedRealtime - if (playbackModel.pausedTime != null) playbackModel.pausedTime!! else playbackModel.startedTime

        playbackModel.startedTime = elapsedRealtime
        // Only a state named "playing" clears the pause mark; any other state counts as paused
        // from now.
        playbackModel.pausedTime = if (state.name == "playing") null else elapsedRealtime

        // Kept across events so the stop handler can report where the scrub began.
        playbackModel.seekStartPosition = trickPlay.scrubStartPositionSec?.toLong()

        // The position moves only if one is already known. A supplied scrub start wins; otherwise
        // whole seconds of content played are added, e.g. 120 plus 3500 ms gives 123.
        state.currentVideoPosition?.let {
            state.currentVideoPosition = if (trickPlay.scrubStartPositionSec != null) {
                trickPlay.scrubStartPositionSec
            } else {
                (it + TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!)).toInt()
            }
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()
        val trickPlay = TrickPlay(data)
        state.playback?.trickPlay = trickPlay
    }
}
