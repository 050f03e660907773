/*
 * Handles error events by filling unset message defaults and recording a failure. An application
 * error without a code gets the unknown error code, and the operation is created if absent and
 * marked unsuccessful.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.ErrorCodes
import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.Operation

class ErrorHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?
) :
    EventHandler(
        eventName = "error",
        data = data,
        options = options
    ) {

    override fun handleState(visit: Visit, state: State) {
        if (message.triggeredBy == null) message.triggeredBy = "application"
        if (message.category == null) message.category = "error"
        application?.error?.let { error ->
            if (error.errorCode == null) {
                error.errorCode = ErrorCodes.UNKNOWN.value
            }
        }

        if (operation == null) operation = Operation()
        // An explicit success value sent with the event is kept; only a null becomes false.
        if (operation?.success == null) {
            operation?.success = false
        }
    }
}
