/*
 * Ends one ad. It stops the heartbeat, closes the content interval, and fills the existing ad
 * record with the measured play time, a duration, and any non-null fields from the event. The ad's
 * length is measured from the start time AdStartHandler stored in the playback model. The record
 * stays on the state rather than being replaced, so fields set at break start and at ad start
 * survive.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.Ad
import java.util.concurrent.TimeUnit

class AdStopHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?, playbackModel: PlaybackModel)
    : PlaybackEventHandler("adStop", data, options, playbackModel) {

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
            // As in the other ad handlers, no content time runs while paused, and the live mark
            // moves to now.
            contentElapsed = if (pausedTime != null) 0 else elapsed - startedTime
            // Measured from pausedTime when paused, otherwise from startedTime.
            timeElapsed = elapsed - (pausedTime ?: startedTime)
            if (pausedTime != null) pausedTime = elapsed else startedTime = elapsed
        }

        val ad = Ad(data)

        // With no ad record on the state, nothing is merged, the adStop data is dropped, and only
        // the video position changes.
        state.ad?.also {
            // For example, adStartTime 50000 and now 65900 give 15900 ms.
            val adElapsed = elapsed - playbackModel.ad.adStartTime
            it.adElapsedMs = adElapsed.toInt()

            // A duration in the data wins. Otherwise it is derived from the measured time and
            // truncated, so 15900 ms gives 15 s.
            if (ad.adDurationSec != null) {
                it.adDurationSec = ad.adDurationSec
            } else {
                it.adDurationSec = TimeUnit.MILLISECONDS.toSeconds(it.adElapsedMs!!.toLong()).toInt()
            }

            if (ad.id != null) {
                it.id = ad.id
            }
            if (ad.number != null) {
                it.number = ad.number
            }
            if (ad.title != null) {
                it.title = ad.title
            }
            if (ad.commodityCode != null) {
                it.commodityCode = ad.commodityCode
            }
            if (ad.vast != null) {
                it.vast = ad.vast
            }
            if (ad.campaign != null) {
                it.campaign = ad.campaign
            }
            if (ad.deviceAdId != null) {
                it.deviceAdId = ad.deviceAdId
            }
            // This is the only field merged here that adStart does not merge.
            if (ad.adStoppedReason != null) {
                it.adStoppedReason = ad.adStoppedReason
            }
        }

        if (state.currentVideoPosition != null) {
            state.currentVideoPosition = state.currentVideoPosition?.plus(
                    TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt()
            )?.toInt()
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()
        // Unlike AdStartHandler, the heartbeat restarts even while paused.
        playbackModel.startHeartbeatTimer()
    }
}
