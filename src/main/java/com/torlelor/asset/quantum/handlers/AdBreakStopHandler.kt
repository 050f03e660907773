/*
 * Closes an ad break. It stops the heartbeat, closes the interval since the last mark, and
 * measures the break against the start time kept in the playback model's ad record. It then swaps
 * in a new Ad that carries the break's number, start position and start timestamp. After the state
 * is entered, that record is reset, so the next break starts from an empty one.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.Ad
import java.util.concurrent.TimeUnit

class AdBreakStopHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?, playbackModel: PlaybackModel)
    : PlaybackEventHandler("adBreakStop", data, options, playbackModel) {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        playbackModel.stopHeartbeatTimer()

        val message = message

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        message.category = "ad"

        val elapsed = elapsedRealtime

        playbackModel.apply {
            contentElapsed = if (pausedTime != null) {
                0
            } else {
                elapsed - startedTime
            }
            val time = if (pausedTime != null) pausedTime!! else startedTime
            timeElapsed = elapsed - time
            // Unlike the start handlers, this moves only startedTime, even when paused; pausedTime
            // keeps its value.
            startedTime = elapsed
        }

        val ad = Ad()

        // Break length in ms from the stored start: a start of 40000 and now 70000 give 30000.
        val breakTime = elapsed.toInt() - playbackModel.ad.adBreakStartTime.toInt()

        ad.adBreakElapsedMs = breakTime

        // These come from the record made at break start and stay null if there was none.
        ad.adBreakNumber = state.ad?.adBreakNumber
        ad.adBreakStartPositionSec = state.ad?.adBreakStartPositionSec
        ad.adBreakStartTimestamp = state.ad?.adBreakStartTimestamp

        if (state.currentVideoPosition != null) {
            state.currentVideoPosition = state.currentVideoPosition?.plus(
                    TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt()
            )?.toInt()
        }

        // Per-ad fields from inside the break are not carried into the new record.
        state.ad = ad
    }

    override fun afterStateChange() {
        super.afterStateChange()
        playbackModel.startHeartbeatTimer()
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        // Runs after the state is entered, so adBreakElapsedMs is already computed before the
        // start time is cleared.
        playbackModel.ad.reset()
    }
}
