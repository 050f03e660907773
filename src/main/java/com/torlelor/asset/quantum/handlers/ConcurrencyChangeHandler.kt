/*
 * Handles a concurrency change event by building a Concurrency from the event data and storing it
 * on the playback state, creating a Playback when none exists. handleState does this during state
 * handling and fills unset message defaults. afterStateChange first runs the base step, then
 * rebuilds the Concurrency from the same data and stores it on the handler's own state property.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Playback
import com.torlelor.asset.quantum.core.model.state.playback.Concurrency

/**
 * Records a concurrency change on the playback state; the concurrency and the message defaults are
 * filled during state handling.
 */
class ConcurrencyChangeHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?) :
    EventHandler(
        eventName = "concurrencyChange",
        data = data,
        options = options
    ) {

    override fun handleState(visit: Visit, state: State) {
        if (message.triggeredBy == null) message.triggeredBy = "application"
        if (message.category == null) message.category = "playback"
        // An existing Playback is reused so its other fields are kept; only a missing one is
        // created and attached to the state.
        val playback = state.playback ?: Playback().also { state.playback = it }
        playback.concurrency = Concurrency(data)
    }

    override fun afterStateChange() {
        super.afterStateChange()
        val concurrency = Concurrency(data)
        if (state.playback == null) {
            state.playback = Playback().also { playback ->
                playback.concurrency = concurrency
            }
        } else {
            state.playback?.concurrency = concurrency
        }
    }
}
