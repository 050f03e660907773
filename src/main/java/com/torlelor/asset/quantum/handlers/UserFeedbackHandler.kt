/*
 * Defaults a feedback message's category to navigation and triggeredBy to user, keeping any values
 * already set; the visit is left unchanged.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class UserFeedbackHandler(data: Map<String, Any?>,
                          options: Map<EventOptions, Any?>?
) : EventHandler("userFeedback", data, options) {

    override fun handleState(visit: Visit, state: State) {
        if (message.category == null) {
            message.category = "navigation"
        }
        if (message.triggeredBy == null) {
            message.triggeredBy = "user"
        }
    }
}
