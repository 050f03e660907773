/*
 * Handles a modal close by defaulting the message category to navigation when unset. The state's
 * view and modal are left untouched.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class ModalCloseHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?): EventHandler (
    eventName = "modalClose",
    data = data,
    options = options) {

    override fun handleState(visit: Visit, state: State) {
        if (message.category == null) {
            message.category = "navigation"
        }
    }
}
