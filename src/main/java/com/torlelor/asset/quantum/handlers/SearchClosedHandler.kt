/*
 * Handles closing a search. handleState fills in the message defaults and makes sure the event
 * carries an operation of type searchClosed. After the state is entered, the search data is
 * removed from the state.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.Operation

class SearchClosedHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?
) : EventHandler("searchClosed", data, options) {
    override fun handleState(visit: Visit, state: State) {
        with(message) {
            if (category == null) category = "search"
            if (triggeredBy == null) triggeredBy = "user"
        }

        // If an operation already exists, it is kept and only a missing type is filled in, so a
        // type supplied by the caller is preserved.
        if (operation == null) {
            operation = Operation("searchClosed")
        } else if (operation?.operationType == null) {
            operation?.operationType = "searchClosed"
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()
    }

    /**
     * The search is cleared only after the state is entered, so the state handled for this event
     * still holds it.
     */
    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        state.search = null
    }
}
