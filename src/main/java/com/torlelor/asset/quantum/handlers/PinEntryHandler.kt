/*
 * Handles a PIN entry by defaulting triggeredBy to user when unset. It sets no category and
 * changes neither the visit nor the state.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class PinEntryHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?): EventHandler (
    eventName = "pinEntry",
    data = data,
    options = options) {

    override fun handleState(visit: Visit, state: State) {
        if (message.triggeredBy == null) {
            message.triggeredBy = "user"
        }
    }
}
