/*
 * Handles a deep link stop by filling unset message defaults, application as the trigger and
 * navigation as the category, without changing visit or state data.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class DeepLinkStopHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?
) :
    EventHandler(
        eventName = "deeplinkStop",
        data = data,
        options = options
    ) {

    override fun handleState(visit: Visit, state: State) {
        if (message.triggeredBy == null) message.triggeredBy = "application"
        if (message.category == null) message.category = "navigation"
    }

    /**
     * Only delegates to the base implementation, so behaviour after entering the state is
     * unchanged.
     */
    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
    }
}
