/*
 * Defaults featureStart events to triggeredBy user and category navigation only when data left
 * them unset; the base class resets the flow for this event name.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class FeatureStartHandler(data: Map<String, Any?>,
                          options: Map<EventOptions, Any?>?)
    : EventHandler("featureStart", data, options)
{

    override fun handleState(visit: Visit, state: State) {
        if (message.triggeredBy == null) message.triggeredBy = "user"
        if (message.category == null) message.category = "navigation"
    }

}
