/*
 * Handles an asset-displayed event by defaulting the message to a user-triggered navigation event
 * and recording the displayed page in the view state.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.view.CurrentPage

class AssetDisplayedHandler(data : Map<String, Any?>, options: Map<EventOptions, Any?>? = null)
    : EventHandler("assetDisplayed", data, options) {

    override fun handleState(visit: Visit, state: State) {
        message.apply {
            if (category == null) category = "navigation"
            if (triggeredBy == null) triggeredBy = "user"
        }

        // When the view is null the safe calls store nothing; otherwise a first page is assigned
        // and later pages are merged into it.
        if (CurrentPage.shouldPopulate(data)) {
            val cp = CurrentPage(data)
            if (state.view?.currentPage == null) {
                state.view?.currentPage = cp
            } else {
                state.view?.currentPage?.merge(cp)
            }
        }
    }
}
