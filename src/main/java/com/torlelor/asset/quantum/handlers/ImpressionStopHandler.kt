/*
 * Closes out an impression once the state has changed. It builds an Impression from the event data
 * and looks up the record stored under the same id in the impressions map. Each non-null field of
 * that stored record is copied onto the new impression, and the viewed time is derived from the
 * record's start time. The entry is then removed from the caller's map, and the result is stored
 * on the state. The map is used as mutable, so the removal is visible to every holder of that map.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.ImpressionModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Impression

class ImpressionStopHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    private val impressions: Map<String, ImpressionModel>) : EventHandler (
    eventName = "impressionStop",
    data = data,
    options = options) {

    override fun handleState(visit: Visit, state: State) {
        // Both defaults apply only when the field is unset, so a caller-supplied triggeredBy or
        // category is kept.
        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        if (message.category == null) {
            message.category = "navigation"
        }
    }

    override fun afterStateChange() {
        // super.afterStateChange runs first, so anything it does happens before the impression is
        // built and the map entry is removed.
        super.afterStateChange()

        val impression = Impression(data)
        val campaignId = impression.id

       // The lookup key is the impression's id. A missing entry skips all enrichment, but the
       // removal below still runs.
       var impressionModel = impressions.get(campaignId)
        
        if (impressionModel != null) {
            // A stored field replaces the value from the stop data only when the stored one is
            // non-null. A stored width of null leaves the width parsed from the stop event as it
            // was.
            if (impressionModel.impression?.campaignId != null) {
                impression.campaignId = impressionModel.impression?.campaignId
            }
            if (impressionModel.impression?.location != null) {
                impression.location = impressionModel.impression?.location
            }
            if (impressionModel.impression?.tmsProgramId != null) {
                impression.tmsProgramId = impressionModel.impression?.tmsProgramId
            }
            if (impressionModel.impression?.tmsSeriesId != null) {
                impression.tmsSeriesId = impressionModel.impression?.tmsSeriesId
            }
            if (impressionModel.impression?.width != null) {
                impression.width = impressionModel.impression?.width
            }
            if (impressionModel.impression?.height != null) {
                impression.height = impressionModel.impression?.height
            }
            if (impressionModel.impression?.impressionType != null) {
                impression.impressionType = impressionModel.impression?.impressionType
            }
            if (impressionModel.impression?.locationTmsGuideId != null) {
                impression.locationTmsGuideId = impressionModel.impression?.locationTmsGuideId
            }

            if (impressionModel.startedTime != null) {
                // With startedTime 1000 and elapsedRealtime 3500, viewedTime is 2500. A zero or
                // negative difference is reported as 0.
                var viewedTime = elapsedRealtime - impressionModel.startedTime!!
                impression.viewedTime = if (viewedTime > 0) viewedTime.toInt() else 0
            }
        }

        // the map handed in is mutable at runtime
        (impressions as MutableMap<String, ImpressionModel>).remove(campaignId)
        
        // Assigned after the removal, replacing whatever impression the state held before.
        state.impression = impression
    }
}
