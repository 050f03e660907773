/*
 * Base for handlers whose only work is setting values after the state is entered. handleState is
 * empty, and afterEnterState runs the base hook first and then handleSet.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

abstract class SetHandler (name: String, data: Map<String, Any?>): EventHandler(name, data, null) {

    override fun handleState(visit: Visit, state: State) {}

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        handleSet(visit, state)
    }

    abstract fun handleSet(visit: Visit, state: State)
}
