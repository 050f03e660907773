/*
 * Handles custom events by only filling message defaults: triggeredBy becomes application and
 * category becomes custom, each only when unset, so values sent with the event are kept.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class CustomEventHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?) :
    EventHandler(
        eventName = "customEvent",
        data = data,
        options = options
    ) {
    override fun handleState(visit: Visit, state: State) {
        message.run {
            if (triggeredBy == null) triggeredBy = "application"
            if (category == null) category = "custom"
        }
    }
}
