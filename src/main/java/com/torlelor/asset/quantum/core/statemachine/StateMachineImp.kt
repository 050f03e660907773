/*
 * Drives a single active state through the Transitions table. handleState works out the target
 * state for an event and then calls the listener hooks in a fixed order. handleSet sends
 * value-only events straight to onAfterEvent. The field current is the only state kept between
 * calls, and model.activeStates mirrors it on every change. An event with no matching transition
 * is logged and reported through onInvalidEvent. A playback event with no transition also puts the
 * machine into DISABLED, where it stays until a transition leads out of it.
 */
package com.torlelor.asset.quantum.core.statemachine

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.constants.Events
import com.torlelor.asset.quantum.core.Model
import com.torlelor.asset.quantum.core.model.Package
import com.torlelor.asset.quantum.os.Logger

/**
 * The machine with one active state, starting at "blank". Events carrying SET_VALUE only update
 * the model (handleSet).
 */
class StateMachineImp(transitions: Transitions, stateListener: StateListener) :
    StateMachine(transitions, stateListener) {

    /**
     * Only handleState changes this, so handleSet reports the current state as both from and into.
     */
    private var current = INITIAL

    override fun handleState(
        event: String,
        eventData: Map<String, Any?>,
        options: Map<EventOptions, Any?>?,
        model: Model,
        callback: (Package) -> Unit
    ) {
        // SET_VALUE wins over everything, including FORCE_TRANSITION_TO, so the state never
        // changes for such an event.
        if (options?.containsKey(EventOptions.SET_VALUE) == true) {
            handleSet(event, eventData, model, options)
            return
        }
        try {
            val eventTransitions = (transitions as Transitions)[event]
            if (eventTransitions == null) {
                Logger.e(TAG, "No $event in configuration.")
                return
            }
            val from = current
            // A forced target comes first, then the entry for the exact from state, then the "*"
            // entry, and an into of "*" keeps the state; for example, {"pause": {"*": "*"}} in
            // state "playing" gives into = "playing", so only the event hooks run.
            val into = (options?.get(EventOptions.FORCE_TRANSITION_TO) as String?)
                ?: (eventTransitions[from] ?: eventTransitions["*"])?.let { if (it == "*") from else it }
            // With no target, INITIAL only logs a warning and DISABLED does nothing at all, so a
            // disabled machine drops invalid events silently.
            if (into == null) {
                if (from == INITIAL) {
                    Logger.w(TAG, "Unexpected event $event received before initialization")
                } else if (from != DISABLED) {
                    Logger.w(TAG, "Unexpected event $event received in state $from")
                    stateListener.onInvalidEvent(event, from, eventData, model, options, callback)
                    if (Events.getCategory(event) == "playback") {
                        Logger.e(TAG, "Analytics partially disabled until the next tune")
                        current = DISABLED
                    }
                }
                return
            }
            // The leave, change and enter hooks run only on a real change, while onBeforeEvent and
            // onAfterEvent also run for self-transitions; current and model.activeStates already
            // hold into by the time onChangeState runs.
            if (from != into) {
                stateListener.onBeforeLeaveState(event, from, into, eventData, model, options, callback)
            }
            stateListener.onBeforeEvent(event, from, into, eventData, model, options, callback)
            if (from != into) {
                current = into
                model.activeStates = arrayOf(into)
                stateListener.onChangeState(event, from, into, eventData, model, options)
            }
            stateListener.onAfterEvent(event, from, into, eventData, model, options, callback)
            if (from != into) {
                stateListener.onAfterEnterState(event, from, into, eventData, model, options)
            }
        } catch (e: Exception) {
            // An exception from a listener skips the remaining hooks for this event, but a state
            // already assigned stays.
            Logger.e(TAG, "Error handling state", e)
        }
    }

    override fun handleSet(event: String, eventData: Map<String, Any?>, model: Model, options: Map<EventOptions, Any?>?) {
        try {
            stateListener.onAfterEvent(event, current, current, eventData, model, options)
        } catch (e: Exception) {
            Logger.e(TAG, "error handle $event", e)
        }
    }
}
