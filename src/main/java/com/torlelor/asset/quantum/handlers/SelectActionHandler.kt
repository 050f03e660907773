/*
 * Handles a select action by giving the message a default category and trigger. It then merges the
 * page fields from the event data into the state's current page, creating the view and page first
 * if they are missing. handleState also copies the operation's preferences to the flow model, and
 * starts a fresh search when a search begins. afterStateChange runs later and adds the page
 * elements and content taken from the same data.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.FlowModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.core.model.state.content.view.CurrentPage
import com.torlelor.asset.quantum.core.model.state.content.view.Search
import com.torlelor.asset.quantum.core.model.state.view.Content

open class SelectActionHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?, private val flowModel: FlowModel,
                               name:String = "selectAction"): EventHandler(name, data, options){

    override fun handleState(visit: Visit, state: State) {
        // These defaults apply only when the value is unset, so a category or trigger already on
        // the message is kept.
        if (message.category == null) {
            message.category = "navigation"
        }

        if (message.triggeredBy == null) {
            message.triggeredBy = "user"
        }
        val page = CurrentPage(data)
        if (state.view == null) state.view = View()
        if (state.view?.currentPage == null) state.view?.currentPage = CurrentPage()

        // Only non-null fields from the event overwrite the page. Settings are merged into a new
        // LinkedHashMap, so event keys win: {a=1,b=2} plus {b=3} gives {a=1,b=3}.
        state.view?.currentPage?.let {
            if (page.sortAndFilter != null) it.sortAndFilter = page.sortAndFilter
            if (page.pageSection != null) it.pageSection = page.pageSection
            if (page.pageSubSection != null) it.pageSubSection = page.pageSubSection
            if (page.navigation != null) it.navigation = page.navigation
            if (page.settings != null) it.settings = if (it.settings != null) LinkedHashMap<String, String>().apply {
                putAll(it.settings!!)
                putAll(page.settings!!)} else page.settings
        }


        // Preferences are copied only when the flow model has a name.
        if (flowModel.name != null) {
            operation?.userPreferenceCategory?.let { flowModel.preferenceCategory = it }
            operation?.userPreferencesSelections?.let { flowModel.preferenceSelections = it }
        }

        // When a search starts, any earlier search is replaced by one built from this event's
        // data.
        if (operation?.operationType == "searchStarted") {
            state.search = Search(data)
        }


    }

    override fun afterStateChange() {
        super.afterStateChange()
        val currentPage = View(data)
        state.view?.currentPage?.let {
            if (currentPage.currentPage?.elements != null) it.elements = currentPage.currentPage?.elements
        }

        val newState = State(data)

        // Top-level content goes into the view's content unless the operation is
        // playButtonClicked, when it becomes the state's content. Without top-level content, the
        // view content from the data is used.
        if (newState.content != null) {
            if (operation?.operationType != "playButtonClicked") state.view?.content = Content(content = newState.content!!)
            else state.content = newState.content
        } else if (newState.view?.content != null) {
            state.view?.content = newState.view?.content
        }
    }
}
