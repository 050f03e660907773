/*
 * Handles an event under a name given by the caller. handleState returns at once, leaving the
 * visit, state and message untouched, so only base class behaviour applies.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class DefaultHandler(name: String, data: Map<String, Any?>, options: Map<EventOptions, Any?>?) :
    EventHandler(
        eventName = name,
        data = data,
        options = options
    ) {
    override fun handleState(visit: Visit, state: State) {
        return
    }
}
