/*
 * Declares the abstract contract for a state machine with string-named states, built from a
 * StateTransitions table and a StateListener that subclasses reach through protected fields.
 * Subclasses implement handleState, which takes an event with its data, options and Model and
 * reports a Package through a callback. They also implement handleSet, which has no callback. The
 * listener exposes one hook per transition moment plus one for events that are not valid, and each
 * hook receives the same event, state and data values.
 */
package com.torlelor.asset.quantum.core.statemachine

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.Model
import com.torlelor.asset.quantum.core.model.Package

/**
 * State machine for Helix
 *
 */
@Suppress("kotlin:S1301", "kotlin:S134")
abstract class StateMachine(
    protected val transitions: StateTransitions,
    protected val stateListener: StateListener
) {

    /**
     * Every hook defaults its callback to a no-op, so a caller may omit it and any Package passed
     * to it is then dropped.
     */
    interface StateListener {
        fun onChangeState(
            event: String,
            from: String,
            into: String,
            data: Map<String, Any?>,
            model: Model,
            options: Map<EventOptions, Any?>?,
            callback: ((Package) -> Unit) = { }
        )

        fun onBeforeEvent(
            event: String,
            from: String,
            into: String,
            data: Map<String, Any?>,
            model: Model,
            options: Map<EventOptions, Any?>?,
            callback: ((Package) -> Unit) = { }
        )

        fun onBeforeLeaveState(
            event: String,
            from: String,
            into: String,
            data: Map<String, Any?>,
            model: Model,
            options: Map<EventOptions, Any?>?,
            callback: ((Package) -> Unit) = { }
        )

        fun onAfterEnterState(
            event: String,
            from: String,
            into: String,
            data: Map<String, Any?>,
            model: Model,
            options: Map<EventOptions, Any?>?,
            callback: ((Package) -> Unit) = { }
        )

        fun onAfterEvent(
            event: String,
            from: String,
            into: String,
            data: Map<String, Any?>,
            model: Model,
            options: Map<EventOptions, Any?>?,
            callback: ((Package) -> Unit) = { }
        )

        /**
         * This hook has no target state because the event is not valid and no transition is taken.
         */
        fun onInvalidEvent(
            event: String,
            from: String,
            data: Map<String, Any?>,
            model: Model,
            options: Map<EventOptions, Any?>?,
            callback: ((Package) -> Unit) = { }
        )
    }

    /**
     * This bundles the same values a hook receives, but its data and options maps hold non-null
     * values, unlike the hook parameters. Options default to null and the callback defaults to a
     * no-op.
     */
    data class StateData(
        val event: String,
        val from: String,
        val into: String,
        val data: Map<String, Any>,
        val model: Model,
        val options: Map<EventOptions, Any>? = null,
        val callback: ((Package) -> Unit) = {}
    )

    /**
     * The callback has no default here, so every caller must supply one.
     */
    abstract fun handleState(
        event: String,
        eventData: Map<String, Any?>,
        options: Map<EventOptions, Any?>?,
        model: Model,
        callback: (Package) -> Unit
    )

    abstract fun handleSet(
        event: String,
        eventData: Map<String, Any?>,
        model: Model,
        options: Map<EventOptions, Any?>?
    )

    /**
     * These constant values are shared by every subclass and its callers.
     */
    companion object {
        const val TAG = "StateMachine"
        const val INITIAL = "blank"
        const val DISABLED = "DISABLED"
    }
}
