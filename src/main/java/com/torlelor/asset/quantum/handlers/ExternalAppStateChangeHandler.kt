/*
 * Marks externalAppStateChange events as navigation triggered by the application, overwriting any
 * values from data. It also stores a present externalApps entry on the visit as a list.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.utils.asListOf

class ExternalAppStateChangeHandler(data: Map<String, Any?>,
                                    options: Map<EventOptions, Any?>?)
    : EventHandler("externalAppStateChange", data, options)
{

    override fun handleState(visit: Visit, state: State) {
        message.category = "navigation"
        message.triggeredBy = "application"

        data["externalApps"]?.let {
            visit.externalApps = it.asListOf()
        }
    }

}
