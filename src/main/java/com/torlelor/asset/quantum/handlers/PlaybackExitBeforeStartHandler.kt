package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import java.util.concurrent.TimeUnit

/**
 * Reports that playback was left before starting, then clears the shared model once the state is
 * entered.
 */
class PlaybackExitBeforeStartHandler(
    data: Map<String, *>,
    options: Map<EventOptions, *>?,
    playbackModel: PlaybackModel
) : PlaybackEventHandler("playbackExitBeforeStart", data, options, playbackModel) {

    override fun handleState(visit: Visit, state: State) {
        playbackModel.stopHeartbeatTimer()
        message.category = "playback"

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }
        // A startedTime of 0 means the timer never started, so both elapsed values are zero. When
        // paused, no content played since the pause, so contentElapsed is 0 while timeElapsed runs
        // from the pause.
        val currentTimestamp = elapsedRealtime
        if (playbackModel.startedTime == 0L) {
            playbackModel.contentElapsed = 0L
            playbackModel.timeElapsed = 0L
        } else {
            playbackModel.contentElapsed = if (playbackModel.pausedTime != null) {
                0L
            } else {
                currentTimestamp - playbackModel.startedTime
            }
            playbackModel.timeElapsed =
                currentTimestamp - (playbackModel.pausedTime ?: playbackModel.startedTime)
        }

        // contentElapsed is always set above, so the non-null assertion holds. Example: 2500 ms
        // adds 2 seconds, since toSeconds truncates.
        state.currentVideoPosition = state.currentVideoPosition?.plus(
            TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt()
        )

        application?.error?.let {
            playbackModel.exitBeforeStartError = it
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()
        // The heartbeat built by the base class is dropped for this event.
        state.playback?.heartBeat = null
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        // Reset runs after the state is entered, so the values above are used before being
        // cleared.
        playbackModel.reset()
    }
}
