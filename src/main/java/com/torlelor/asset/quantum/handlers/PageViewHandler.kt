/*
 * Records a page view. It dismisses any modal on the state's view and sets or merges the current
 * page built from the event data. After entering the state, the search state is cleared unless the
 * page is one of the search-related pages.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.core.model.state.content.view.CurrentPage

class PageViewHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?): EventHandler (
    eventName = "pageView",
    data = data,
    options = options) {

    override fun handleState(visit: Visit, state: State) {
        if (message.category == null) {
            message.category = "navigation"
        }
        if (message.triggeredBy == null) {
            message.triggeredBy = "user"
        }

        var currentPage = CurrentPage(data)
        if (state.view == null) {
            // A fresh View is created when none exists. An existing view keeps its data but loses
            // its modal, since a new page replaces the modal.
            state.view = View()
        } else {
            state.view?.modal = null
        }
        if (state.view!!.currentPage == null) {
            state.view!!.currentPage = currentPage
        } else {
            // An existing page is merged with the new one instead of being replaced.
            state.view?.currentPage?.merge(currentPage)
        }
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)

        var page = state.view?.currentPage?.pageName
        if (page != null) {
            // Search state survives only for these four page names. Any other name, or a null
            // pageName, falls through and clears it.
            when (page) {
                "searchResults" -> return
                "productPage" -> return
                "networkProductPage" -> return
                "search" -> return
            }
        }
        state.search = null
    }
}
