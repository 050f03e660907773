/*
 * Stores the picture-in-picture flag on the state's view after the state is entered, creating the
 * view when it is missing.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.View

class SetPictureInPictureHandler(data: Map<String, Any?>): EventHandler("setPictureInPicture", data, null) {

    override fun handleState(visit: Visit, state: State) {
        // Do nothing
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        if (state.view == null) {
            state.view = View()
        }
        // A missing key sets the flag to null, replacing any earlier value.
        state.view?.pictureInPicture = data["pictureInPicture"] as Boolean?
    }

}
