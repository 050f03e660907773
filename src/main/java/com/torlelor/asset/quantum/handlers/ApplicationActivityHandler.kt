/*
 * Handles app lifecycle activity, chosen by the operation type. Foregrounding and backgrounding
 * switch the visit's focus flag, backgrounding also persists its timestamp, and a promotion change
 * replaces the visit's promotion. A chromecast flag in the data is applied for every operation
 * type, including unknown ones.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Promotion
import com.torlelor.asset.quantum.os.Storage

class ApplicationActivityHandler(
        data: Map<String, Any?>,
        options: Map<EventOptions, Any?>?,
        private val playbackModel: PlaybackModel,
        private val storage: Storage
)
    : EventHandler("applicationActivity", data, options) {

    override fun handleState(visit: Visit, state: State) {
        val message = message

        if (message.category == null) {
            message.category = "navigation"
        }

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        val timestamp = timestamp

        when (operation?.operationType) {
            "foregrounded" -> {
                // Resetting the pause mark on return means the ad handlers, which measure from
                // pausedTime while paused, do not count the time spent in the background.
                if (playbackModel.pausedTime != null) {
                    playbackModel.pausedTime = elapsedRealtime
                }

                visit.inFocus = true
            }
            "backgrounded" -> {
                visit.applicationDetails?.appBackgroundedTimestamp = timestamp
                visit.inFocus = false
                // Saved under a fixed key in storage, separately from the visit record.
                storage.putLong("backgroundedTimestamp", timestamp)
            }
            "promoChange" -> {
                // The old promotion is kept when the data does not qualify.
                if (Promotion.shouldPopulate(data)) {
                    visit.promotion = Promotion(data)
                }
            }
            else -> { /* consume this silently */ }
        }

        // Only a non-null value changes the flag; a value that is not a Boolean sets it to null.
        val chromecast = data["chromecastEnabled"] as Any?
        if (chromecast != null) {
            visit.chromecastEnabled = chromecast as? Boolean
        }
    }
}
