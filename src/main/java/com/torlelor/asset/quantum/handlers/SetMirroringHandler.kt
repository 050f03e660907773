/*
 * Sets the visit's mirroring flag from the event data after the state is entered.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class SetMirroringHandler(data: Map<String, Any?>): EventHandler("setMirroring", data, null) {

    override fun handleState(visit: Visit, state: State) {
        // Do nothing
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)

        // An absent key keeps the old flag, while an explicit null value clears it.
        if (data.containsKey("mirroring")) {
            visit.mirroring = data["mirroring"] as Boolean?
        }

    }

}
