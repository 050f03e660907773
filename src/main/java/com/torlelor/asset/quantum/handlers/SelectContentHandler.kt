/*
 * Reuses the select action handling under the name selectContent. After the state change, it also
 * builds a search from the event data when Search.shouldPopulate allows it.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.FlowModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.view.Search

class SelectContentHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?,
                           model: FlowModel): SelectActionHandler(data, options, model,"selectContent") {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit,state)
    }

    override fun afterStateChange() {
        super.afterStateChange()
        // The first search is stored as built, and later ones are merged into the existing search.
        if (Search.shouldPopulate(data)) {
            Search(data).apply {
                if (state.search == null){
                    state.search = this
                } else {
                    state.search?.merge(this)
                }
            }
        }
    }
}
