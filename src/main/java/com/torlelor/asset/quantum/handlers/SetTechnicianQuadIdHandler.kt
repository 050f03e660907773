/*
 * Sets the visit's technician quad id from event data once the state has been entered, and leaves
 * handleState empty.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Technician

class SetTechnicianQuadIdHandler(
        data: Map<String, Any?>
) : EventHandler("setTechnicianQuadId", data, null) {

    override fun handleState(visit: Visit, state: State) {

    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)

        if (Technician.shouldPopulate(data)) {
            val technician = Technician(data)
            // With no technician yet, the whole parsed object is stored; otherwise only quadId is
            // copied, even when null, so the other technician fields survive.
            if (visit.technician == null) {
                visit.technician = technician
            } else {
                visit.technician?.quadId = technician.quadId
            }
        }
    }
}
