/*
 * Sets the state view's split-screen flag from the data, creating the view when the state has
 * none.
 */
package com.torlelor.asset.quantum.handlers.set

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.handlers.SetHandler

/**
 * Sets the split screen value in view as per information received.
 */
class SetSplitScreenHandler(data: Map<String, Any?>) : SetHandler("setSplitScreen", data) {

    override fun handleSet(visit: Visit, state: State) {
        if (state.view == null) {
            state.view = View()
        }

        // A missing key sets the flag to null, and a non-Boolean value makes the cast throw.
        state.view?.splitScreen = data["splitScreen"] as Boolean?
    }
}
