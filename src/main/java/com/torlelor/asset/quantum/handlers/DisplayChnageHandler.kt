/*
 * Handles a display change by filling unset message defaults, navigation and user, and copying the
 * screen resolution from the event data onto the visit.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class DisplayChnageHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?) :
    EventHandler(
        eventName = "displayChange",
        data = data,
        options = options
    ) {
    override fun handleState(visit: Visit, state: State) {
        if (message.category == null) message.category = "navigation"
        if (message.triggeredBy == null) message.triggeredBy = "user"
        // This is skipped when the key is missing or null; a non-String value throws on the cast.
        data["screenResolution"]?.let { visit.screenResolution = it as String }
    }
}
