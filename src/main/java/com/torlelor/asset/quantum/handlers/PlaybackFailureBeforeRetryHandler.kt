package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.constants.RetryCategory
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.Operation
import com.torlelor.asset.quantum.core.model.state.Playback
import java.util.concurrent.TimeUnit

class PlaybackFailureBeforeRetryHandler(
    data: Map<String, *>,
    options: Map<EventOptions, *>?,
    playbackModel: PlaybackModel
) : PlaybackEventHandler("playbackFailureBeforeRetry", data, options, playbackModel) {

    /**
     * Records a failure that will be retried; the model is not reset, so the retry counters and
     * timestamps survive into the next attempt.
     */
    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)
        playbackModel.stopHeartbeatTimer()

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        if (operation == null) {
            operation = Operation().apply {
                success = false
            }
        }

        val currentTimestamp = elapsedRealtime
        val playBackData = Playback(data)

        // Map retryAttempts - persistent playback model state
        playBackData.retryAttempts?.let {
            playbackModel.retryAttempts = it

            if (state.playback == null) {
                state.playback = playBackData
            } else {
                state.playback?.retryAttempts = playBackData.retryAttempts
                playbackModel.attemptRestartTimestamp?.let { restartTimestamp ->
                    state.playback?.retryTimeMs = currentTimestamp - restartTimestamp
                }
            }
        } ?: kotlin.run {
            if (state.playback == null) {
                state.playback = playBackData
            }
            playbackModel.attemptRestartTimestamp?.let {
                state.playback?.retryTimeMs = currentTimestamp - it
                state.playback?.retryAttempts = playbackModel.retryAttempts
            }
        }

        // Map retryMethod
        playBackData.retryMethod?.let {
            state.playback?.retryMethod = it
        }

        // Map retryCategory
        state.playback?.apply {
            // A started timestamp means the stream had already played, so the failure counts as a
            // broken stream rather than a start-up failure.
            playbackStartedTimestamp?.let {
                retryCategory = RetryCategory.BROKEN_STREAM.value
            } ?: kotlin.run {
                retryCategory = RetryCategory.STREAM_INIT.value
            }
        }

        // Map retriedErrorCode
        if (state.playback?.retriedErrorCode == null) {
            application?.error?.errorCode?.let {
                state.playback?.retriedErrorCode = it
            }
        }

        // Timers
        if (state.playback?.playbackStartedTimestamp != null) {
            playbackModel.contentElapsed = playbackModel.pausedTime?.let {
                0
            } ?: currentTimestamp - playbackModel.startedTime
            playbackModel.timeElapsed =
                currentTimestamp - (playbackModel.pausedTime ?: playbackModel.startedTime)
        } else {
            playbackModel.contentElapsed = 0
            playbackModel.timeElapsed = if (playbackModel.startedTime > 0) {
                currentTimestamp - playbackModel.startedTime
            } else {
                playbackModel.pausedTime?.let { pausedTime -> currentTimestamp - pausedTime } ?: 0
            }
        }

        playbackModel.selectedTime = null
        playbackModel.streamUriAcquiredTime = null

        // pausedTime is set to now so that the next calculation treats the retry gap as a paused
        // interval, with zero content elapsed.
        playbackModel.pausedTime = currentTimestamp
        // Advance the video position by the elapsed content time, in seconds
        if (state.currentVideoPosition != null) {
            state.currentVideoPosition = state.currentVideoPosition?.plus(
                TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt()
            )
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()
        if (Playback.shouldPopulate(data)) {
            val playBackData = Playback(data)

            // Map segmentInfo
            playBackData.segmentInfo?.let {
                state.playback?.segmentInfo = it
            }
        }
    }
}
