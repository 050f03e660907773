/*
 * Defaults impressionStart events to triggeredBy application and category navigation. After the
 * state copy, it builds an Impression from data, records it in the impressions map and sets it on
 * the packaged state.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.ImpressionModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Impression

class ImpressionStartHandler(data: Map<String, Any?>,
                             options: Map<EventOptions, Any?>?,
                             private val impressions: MutableMap<String, ImpressionModel>)
    : EventHandler("impressionStart", data, options)
{

    override fun handleState(visit: Visit, state: State) {
        if (message.triggeredBy == null) message.triggeredBy = "application"
        if (message.category == null) message.category = "navigation"
    }

    override fun afterStateChange() {
        super.afterStateChange()

        val impression = Impression(data)

        // Only impressions with an id are tracked, starting at elapsedRealtime. A repeated id
        // replaces the earlier entry, and an impression without an id still goes on the state.
        impression.id?.let { id ->
            impressions[id] = ImpressionModel(impression).apply {
                startedTime = elapsedRealtime
            }
        }
        state.impression = impression
    }

}
