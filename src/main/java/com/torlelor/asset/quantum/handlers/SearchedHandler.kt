/*
 * Handles an entered search. It defaults the message category and the operation type, then stores
 * the search details from the event data in the state. A new Search becomes the state's search
 * when none exists; otherwise it is merged into the existing one, so successive events can build
 * on earlier ones.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.Operation
import com.torlelor.asset.quantum.core.model.state.content.view.Search

class SearchedHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?
) : EventHandler("searched", data, options) {
    override fun handleState(visit: Visit, state: State) {
        if (message.category == null) {
            message.category = "search"
        }

        // An operation is created first, so the default type below always has an object to land
        // on.
        if (operation == null) {
            operation = Operation()
        }

        if (operation?.operationType == null) {
            operation?.operationType = "searchEntered"
        }

        // Event data without search fields leaves any existing state search unchanged.
        if (Search.shouldPopulate(data)) {
            val localSearch = Search(data)
            if (state.search == null) {
                state.search = localSearch
            } else {
                state.search?.merge(localSearch)
            }
        }
    }
}
