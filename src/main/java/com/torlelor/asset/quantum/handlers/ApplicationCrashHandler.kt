/*
 * Marks an application crash event. It fills in the category, trigger and case id only where the
 * caller left them unset.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class ApplicationCrashHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?)
    : EventHandler("applicationCrash", data, options) {

    override fun handleState(visit: Visit, state: State) {
        val message = message

        if (message.category == null) {
            message.category = "error"
        }

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        if (message.eventCaseId == null) {
            message.eventCaseId = "applicationCrash"
        }

        // The error type is set only if both the application and its error exist; with no error
        // object, nothing is recorded.
        if (application?.error?.errorType == null) {
            application?.also {
                it.error?.errorType = "applicationCrash"
            }
        }
    }
}
