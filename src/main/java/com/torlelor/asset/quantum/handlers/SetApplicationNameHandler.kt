/*
 * Records the app name from the event data on the visit's application details once the state is
 * entered, and handleState does nothing.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class SetApplicationNameHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?
): EventHandler("setApplicationName", data, options){

    override fun handleState(visit: Visit, state: State) {
        // Do nothing
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        // If applicationDetails is null, nothing is set. A missing appName key writes null.
        visit.applicationDetails?.applicationName = data["appName"] as String?
    }
}
