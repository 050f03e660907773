/*
 * Replaces the visit's Isp with one built from event data after the state is entered, but only
 * when Isp.shouldPopulate accepts the data; handleState does nothing.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Isp

class SetTrafficOriginIdHandler(
        data: Map<String, Any?>
) : EventHandler("setTrafficOriginId", data, null) {

    override fun handleState(visit: Visit, state: State) {

    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)

        if (Isp.shouldPopulate(data)) {
            visit.isp = Isp(data)
        }
    }
}
