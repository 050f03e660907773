/*
 * Replaces the visit's experiment and variant UUID lists with lists converted from the event data
 * once the state is entered.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.utils.asListOf

class SetExperimentConfigurationsHandler(data: Map<String, Any?>): EventHandler("setExperimentConfigurations", data, null) {

    override fun handleState(visit: Visit, state: State) {
        // Do nothing
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        // A missing key sets the list to null instead of keeping the previous one.
        visit.experimentUuids = data["experimentUuids"]?.asListOf()
        visit.variantUuids = data["variantUuids"]?.asListOf()
    }

}
