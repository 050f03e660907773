/*
 * Records a modal being shown. It puts a Modal built from the event data on the state's view,
 * creating the view if needed. Any pending exitBeforeStartError on the playback model is moved
 * onto the message's application, and the search state is cleared after entering the state.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.Model
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.Application
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.Modal

class ModalViewHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    private val model: Model): EventHandler (
    eventName = "modalView",
    data = data,
    options = options) {

    override fun handleState(visit: Visit, state: State) {
        if (message.category == null) {
            message.category = "navigation"
        }

        var modal = Modal(data)
        if (state.view == null) {
            state.view = View()
        }
        // Overwrites any modal already on the view.
        state.view?.modal = modal

        // The error is attached to an existing application or to a new one. It is then nulled on
        // the model, so only this one modal view carries it.
        var error = model.playback.exitBeforeStartError
        if (error != null) {
            if (application == null) {
                application = Application(null, error)
            } else {
                application?.error = error
            }
        }
        model.playback.exitBeforeStartError = null
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)

        // Runs after super.afterEnterState, so any search state is dropped once the modal is
        // shown.
        if (state.search != null) {
            state.search = null
        }
    }
}
