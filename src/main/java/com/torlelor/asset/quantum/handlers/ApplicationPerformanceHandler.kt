/*
 * Fills in a default trigger and category for an application performance event and keeps any
 * values the caller already set.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class ApplicationPerformanceHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?)
    : EventHandler("applicationPerformance", data, options) {

    override fun handleState(visit: Visit, state: State) {
        val message = message

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        if (message.category == null) {
            message.category = "application"
        }
    }
}
