/*
 * Starts one ad. It stops the heartbeat, closes the running content interval, stores the ad start
 * time in the playback model, and merges the event's ad fields into the ad record already on the
 * state. Merging keeps the break-level fields set by AdBreakStartHandler, and only non-null
 * incoming values overwrite. AdStopHandler later measures the ad's length from the start time
 * stored here.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.Ad
import java.util.concurrent.TimeUnit

class AdStartHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?, playbackModel: PlaybackModel)
    : PlaybackEventHandler("adStart", data, options, playbackModel) {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        playbackModel.stopHeartbeatTimer()

        val message = message

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        message.category = "ad"

        // An ad with no preceding break gets an empty record, so the merge below has a target.
        if (state.ad == null) {
            state.ad = Ad()
        }

        val elapsed = elapsedRealtime

        playbackModel.apply {
            // Same interval rule as the break handlers: 0 while paused, otherwise now minus
            // startedTime.
            contentElapsed = if (pausedTime != null) {
                0
            } else {
                elapsed - startedTime
            }

            val time = if (pausedTime != null) pausedTime!! else startedTime
            timeElapsed = elapsed - time
        }

        // AdStopHandler reads this back as the ad's start.
        playbackModel.ad.adStartTime = elapsed
        
        playbackModel.apply {
            // Runs after the elapsed values above, because those need the old marks.
            if (pausedTime != null) {
                pausedTime = elapsed
            } else {
                startedTime = elapsed
            }
        }

        // Built from this event's data only as a source of fields; it is not stored itself.
        val ad = Ad(data)

        state.ad?.apply {
            startTimestamp = timestamp

            // A field missing from the data leaves the existing value, so a second adStart does
            // not erase an earlier id or title.
            if (ad.id != null) {
                id = ad.id
            }
            if (ad.number != null) {
                number = ad.number
            }
            if (ad.title != null) {
                title = ad.title
            }
            if (ad.commodityCode != null) {
                commodityCode = ad.commodityCode
            }
            if (ad.vast != null) {
                vast = ad.vast
            }
            if (ad.campaign != null) {
                campaign = ad.campaign
            }
            if (ad.deviceAdId != null) {
                deviceAdId = ad.deviceAdId
            }
        }

        // Adds truncated seconds, as the break handlers do.
        if (state.currentVideoPosition != null) {
            state.currentVideoPosition = state.currentVideoPosition?.plus(
                    TimeUnit.MILLISECONDS.toSeconds(playbackModel.contentElapsed!!).toInt()
            )?.toInt()
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()
        // The heartbeat stays off while playback is paused.
        if (playbackModel.pausedTime == null) {
            playbackModel.startHeartbeatTimer()
        }
    }
}
