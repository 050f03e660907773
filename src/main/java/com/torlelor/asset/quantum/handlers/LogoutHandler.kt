/*
 * Handles a logout. It sets message defaults, supplies a "logout" operation when the event carried
 * none and resets the LoginModel. After entering the state, it clears techId on any technician
 * already on the visit.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.LoginModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.Operation

class LogoutHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    private val loginModel: LoginModel): EventHandler (
    eventName = "logout",
    data = data,
    options = options) {

    override fun handleState(visit: Visit, state: State) {
        message.category = "authentication"

        if (message.triggeredBy == null) {
            message.triggeredBy = "user"
        }

        // Creates an operation only when none was given; an existing operation is left as is.
        if (operation == null) {
            operation = Operation("logout")
        }

        loginModel.reset()
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)

        // Runs after super.afterEnterState. Only techId is cleared; the Technician object itself
        // stays on the visit.
        visit.technician
            ?.also { it ->
                it.techId = null
            }
    }
}
