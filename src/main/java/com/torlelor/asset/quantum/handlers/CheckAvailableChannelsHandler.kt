/*
 * Handles a check of available channels by marking the message as an application-triggered
 * navigation event and storing the channel lineup from the event data on the current page.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.core.model.state.content.view.CurrentPage
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.ChannelLineup

class CheckAvailableChannelsHandler(data : Map<String, Any?>,
                                    options: Map<EventOptions, Any?>? = null)
    : EventHandler("checkAvailableChannels", data, options) {
    override fun handleState(visit: Visit, state: State) {
        message.apply {
            // Both fields are overwritten even if the event already supplied them.
            triggeredBy = "application"
            category = "navigation"
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()

        val lineup = ChannelLineup(data)
        // A missing view and page are created first so the lineup is always stored, replacing any
        // earlier one.
        if(state.view == null) state.view = View()

        if (state.view?.currentPage == null) {
            state.view?.currentPage = CurrentPage()
        }
        state.view?.currentPage?.channelLineup = lineup
    }
}
