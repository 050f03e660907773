package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.Operation
import com.torlelor.asset.quantum.core.model.state.Playback
import java.util.concurrent.TimeUnit

class PlaybackFailureHandler(
    data: Map<String, *>,
    options: Map<EventOptions, *>?,
    playbackModel: PlaybackModel
) : PlaybackEventHandler("playbackFailure", data, options, playbackModel) {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)
        playbackModel.stopHeartbeatTimer()

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        if (message.category == null) {
            message.category = "playback"
        }

        if (operation == null) {
            operation = Operation()
        }

        if (operation?.success == null) {
            operation?.success = false
        }

        val currentTimestamp = elapsedRealtime
        // A startedTime of zero or less means playback never began, so only the time since a pause
        // can be reported.
        if (playbackModel.startedTime <= 0L) {
            playbackModel.contentElapsed = 0L
            playbackModel.timeElapsed =
                playbackModel.pausedTime?.let { pausedTime -> currentTimestamp - pausedTime } ?: 0L
        } else {
            playbackModel.contentElapsed = if (playbackModel.pausedTime != null) {
                0L
            } else {
                currentTimestamp - playbackModel.startedTime
            }
            playbackModel.timeElapsed =
                currentTimestamp - (playbackModel.pausedTime ?: playbackModel.startedTime)
        }

        state.currentVideoPosition = state.currentVideoPosition?.plus(
            TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt()
        )

        // The time since the last restart attempt is recorded when such an attempt exists.
        playbackModel.attemptRestartTimestamp?.let { time ->
            state.playback?.retryTimeMs = currentTimestamp - time
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()
        // Fields from the event data are copied over the existing playback state only when
        // present, so nulls do not erase earlier values.
        val playbackToRestore = Playback(data)

        playbackToRestore.retryMethod?.let {
            state.playback?.retryMethod = it
        }

        if (state.playback == null) {
            state.playback = playbackToRestore
        } else {
            playbackToRestore.segmentInfo?.let {
                state.playback?.segmentInfo = it
            }

            playbackToRestore.drmCached?.let {
                state.playback?.drmCached = it
            }

            playbackToRestore.capping?.let {
                state.playback?.capping = it
            }

            playbackToRestore.videoPlayerSettings?.let {
                state.playback?.videoPlayerSettings = it
            }

            playbackToRestore.frames?.let {
                state.playback?.frames = it
            }

            playbackToRestore.concurrency?.let {
                state.playback?.concurrency = it
            }
        }
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        // This is a terminal failure, so the shared model is cleared after the state is entered.
        playbackModel.reset()
    }
}
