/*
 * Drives a state machine whose current state is an array of concurrently active state names rather
 * than a single state. handleState looks up the event's transitions and drops events that are
 * ignored or have no match. It then computes the new active array and reports to the StateListener
 * in a fixed order: onBeforeLeaveState for each state left, onBeforeEvent, onChangeState,
 * onAfterEvent, and then onAfterEnterState for each state entered. handleSet skips transitions and
 * calls only onAfterEvent. The active array starts as ["blank"] and is copied into
 * model.activeStates whenever it changes.
 */
package com.torlelor.asset.quantum.core

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.constants.Events
import com.torlelor.asset.quantum.core.model.ConcurrentTransitions
import com.torlelor.asset.quantum.core.model.Package
import com.torlelor.asset.quantum.core.statemachine.StateMachine
import com.torlelor.asset.quantum.os.Logger

/**
 * The last element of active is treated as the primary state in logs and listener calls; ignored
 * maps a state name to the events dropped while that state is active.
 */
class ConcurrentStateMachine(transitions: ConcurrentTransitions, stateListener: StateMachine.StateListener,
                             private var active: Array<String> = arrayOf("blank"),
                             private val ignored: Map<String, List<String>> = emptyMap()) :
        StateMachine(transitions, stateListener) {

    override fun handleState(event: String, eventData: Map<String, Any?>, options: Map<EventOptions, Any?>?, model: Model, callback: (Package) -> Unit) {
        try {
            // require throws, and the catch below logs the error, so a wrong transitions type
            // never reaches the caller.
            require(transitions is ConcurrentTransitions)
            // find destination of transition

            Logger.v("StateMachine", "Triggering event ${event} in state ${active.last()}")
            // FORCE_TRANSITION_TO bypasses transition matching, but the event must still exist in
            // the configuration and not be ignored.
            val forceTransitionTo = options?.get(EventOptions.FORCE_TRANSITION_TO) as String?
            if (forceTransitionTo != null) {
                Logger.w("StateMachine", "Performing forced transition to ${forceTransitionTo}")
            }
            val eventTransitions = (transitions as ConcurrentTransitions)[event]
            if (eventTransitions == null) {
                Logger.e("StateMachine", "No ${event} in configuration.")
                Logger.d("StateMachine", "valid events are: ${(transitions as ConcurrentTransitions).keys}")
                return
            }
            if (isIgnored(event)) {
                Logger.w("StateMachine", "event $event is ignored in the current state ${active.last()}")
                return
            }
            val transitionTo: Array<String>? = getNewState(eventTransitions, forceTransitionTo)?.get("into")
            // A null destination covers three cases: no matching transition, adding a state that
            // is already active, and removing a state that is not active.
            if (transitionTo == null) { // no transition / not allowed
                if ("blank" in active) {
                    Logger.w("StateMachine", "Unexpected event ${event} received before initialization")
                } else {
                    Logger.w("StateMachine", "Unexpected event $event received in state ${active.last()}")
                    // Once DISABLED is active, invalid events are only logged; an invalid event in
                    // the "playback" category replaces every active state with DISABLED.
                    if ("DISABLED" !in active) {
                        stateListener.onInvalidEvent(event, active.last(), eventData, model, options, callback)
                        if (Events.getCategory(event) == "playback") {
                            Logger.e("StateMachine", "Analytics partially disabled until the next tune")
                            active = arrayOf("DISABLED")
                        }
                    }
                }
                return
            }
            // states before the transition
            val active = this.active
            // List subtraction gives set differences; e.g. active [A,B] and transitionTo [A,C]
            // mean B is left and C is entered.
            val leaveStates = active.toList() - transitionTo
            val enterStates = transitionTo.toList() - active
            if (!active.contentEquals(transitionTo))
                Logger.v("StateMachine", "Transitioning from ${active.last()} state into ${transitionTo.last()} state")

            if (leaveStates.isNotEmpty()) {
                if (leaveStates.size > 1)
                    Logger.w("StateMachine", "Unexpectedly leaving multiple states at once - [${leaveStates}]. Likely some states were not closed properly")

                // beforeLeaveState for all the states that we leave
                for (state in leaveStates.reversed()) {
                    // States are notified in reverse array order, so the state added most recently
                    // is left first.
                    stateListener.onBeforeLeaveState(event, state, transitionTo.last(), eventData, model, options, callback)
                }
            }

            // event processing
            stateListener.onBeforeEvent(event, active.last(), transitionTo.last(), eventData, model, options, callback)
            // Arrays are compared element by element in order; a self-transition still fires
            // onBeforeEvent and onAfterEvent but not onChangeState.
            if (!active.contentEquals(transitionTo)) {
                this.active = transitionTo
                model.activeStates = transitionTo
                stateListener.onChangeState(event, active.last(), transitionTo.last(), eventData, model, options)
            }
            // afterEvent
            stateListener.onAfterEvent(event, active.last(), transitionTo.last(), eventData, model, options, callback)

            if (enterStates.isNotEmpty()) {
                if (enterStates.size > 1)
                    Logger.w("StateMachine", "Unexpectedly entering multiple states at once - [${enterStates}]")

                // afterEnterState for all entered states
                for (state in enterStates) {
                    // Entered states are notified in the order of the new array, after
                    // onAfterEvent.
                    stateListener.onAfterEnterState(event, active.last(), state, eventData, model, options)
                }
            }
        } catch (e: Exception)  {
            // Any exception, including one thrown by a listener, is logged here, and the callbacks
            // after the failing step do not run.
            Logger.e("StateMachine", "Error handling state", e)
        }
    }

    /**
     * Applies an event without any transition: the states stay unchanged and only onAfterEvent
     * runs, with empty from and to state names.
     */
    override fun handleSet(event: String, eventData: Map<String, Any?>, model: Model, options: Map<EventOptions, Any?>?) {
        // Should keep all state
        try {
            stateListener.onAfterEvent(event, "", "", eventData, model, options)
        } catch (e: Exception) {
            Logger.e("StateMachine", "error handle $event", e)
        }
    }

    /**
     * Returns true when any active state lists the event as ignored; a state missing from the map
     * ignores nothing.
     */
    private fun isIgnored(event: String) : Boolean {
        return this.active.any { ignored[it]?.contains(event) ?: false }
    }

    // if the forceTransitionTo is set that takes precedence.
    // otherwise take the first transition whose `from` matches the active states, falling back to the first
    // transition whose `from` contains "*"; multiple "froms" are treated as an OR
    private fun getNewState(transitions: Array<ConcurrentTransitions.Transition>, forceTransitionTo: String?) =
            when {
                // A forced transition replaces all active states with the single forced state.
                forceTransitionTo != null -> mapOf("into" to arrayOf(forceTransitionTo))
                else -> {
                    // a strict transition must match the active states exactly, any other one needs a common state
                    val transition = transitions.firstOrNull { t ->
                        when (t.strict == true) {
                            // A strict match also compares order, so from [A,B] does not match
                            // active [B,A].
                            true -> t.from.contentEquals(active)
                            else -> t.from.any { it in active}
                        }
                    } ?: transitions.firstOrNull { "*" in it.from }
                    // Candidates are tried in declaration order and the first match wins; "*"
                    // entries are used only when nothing else matches.
                    when (transition) {
                        null -> {
                            Logger.e("StateMachine", "No valid transition")
                            null
                        }
                        else -> when (val action = transition.action) {
                            // The current array is kept, so handleState treats this as no change.
                            null -> mapOf("into" to active)  // if there's no action leave unchanged
                            else -> when (action.first()) {
                                '+' -> when (val action = action.substring(1)) {
                                    in active -> null
                                    else -> mapOf("into" to this@ConcurrentStateMachine.active + action)
                                }
                                '-' -> when (val action = action.substring(1)) {
                                    in active -> mapOf("into" to active.filter { it != action }.toTypedArray())
                                    else -> null
                                }
                                else -> mapOf("into" to arrayOf(action))
                            }
                        }
                    }
                }
            }


}
