/*
 * Turns state machine hooks into analytics Packages handed to the caller's callback. An unexpected
 * event yields an error package. Leaving paused, buffering or scrubbing without the matching exit
 * event yields synthetic closing events. Foregrounding after a long background yields a
 * startSession package. Each handled event yields its own package. Every package is built by an
 * EventHandler from the shared Model's state, visit and flowModel, which onChangeState updates in
 * place; handlers get afterEnterState only after their package has gone to the callback.
 */
package com.torlelor.asset.quantum.core

import com.torlelor.asset.quantum.ServiceLocator
import com.torlelor.asset.quantum.constants.ErrorCodes
import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.constants.Events
import com.torlelor.asset.quantum.core.model.Package
import com.torlelor.asset.quantum.core.model.settings.Settings
import com.torlelor.asset.quantum.core.model.state.PreviousState
import com.torlelor.asset.quantum.core.statemachine.StateMachine
import com.torlelor.asset.quantum.os.Logger
import com.torlelor.asset.quantum.os.TimeProvider
import java.util.concurrent.TimeUnit

/**
 * The settings supply the session reset interval in seconds, and eventHandlerManager creates one
 * EventHandler per emitted package.
 */
class StateListenerImp(
    private val eventHandlerManager: EventHandlerManager,
    private val settings: Settings
) : StateMachine.StateListener {

    /**
     * One clock serves both state timestamps and background-duration checks, so the values are
     * comparable.
     */
    private val timeProvider: TimeProvider = ServiceLocator.instance().time()

    /**
     * Creates error event and brings it to callback
     */
    override fun onInvalidEvent(
        event: String, from: String,
        data: Map<String, Any?>, model: Model,
        options: Map<EventOptions, Any?>?,
        callback: (Package) -> Unit
    ) {
        // appClientErrorCode joins state and event with a colon, so from = "paused" and event =
        // "foo" give "paused:foo"; appErrorCode comes from the event's category via getErrorCode.
        val errorEventData = mapOf<String, Any>(
            "eventCaseId" to "error",
            "msgCategory" to "error",
            "msgTriggeredBy" to "analytics",
            "appErrorMessage" to "Unexpected event $event received in state $from",
            "appClientErrorCode" to "$from:$event",
            "appErrorCode" to getErrorCode(event).value,
            "opSuccess" to false,
            "appErrorType" to "analytics"
        )
        // The handler is created for the event name "error", not for the rejected event, with the
        // error data above as its payload.
        val eventHandler = eventHandlerManager.createEventHandler(
            "error", errorEventData,
            model, options
        )
        // The package reflects the model as it is, since this method changes no model state.
        callback(
            eventHandler.buildMessage(
                model.state, model.visit,
                model.flowModel
            )
        )
    }

    /**
     * Creates missed exiting states events and brings them to callback
     */
    override fun onBeforeLeaveState(
        event: String, from: String,
        into: String, data: Map<String, Any?>, model: Model,
        options: Map<EventOptions, Any?>?, callback: (Package) -> Unit
    ) {
        // Only these three states get synthetic closing events; leaving any other state emits
        // nothing here.
        when (from) {
            "paused" -> {
                if (event != "playbackUnpause") {
                    // generate playbackUnpause event
                    Logger.w(TAG, "inserting missed playbackUnpause before $event")
                    // Going from paused straight to initiating is closed with playbackStop rather
                    // than playbackUnpause.
                    val eventName =
                        if (into == "initiating") "playbackStop" else "playbackUnpause"
                    val unpauseEventData = mapOf<String, Any>(
                        "msgTriggeredBy" to "analytics",
                        "eventCaseId" to eventName
                    )
                    val eventHandler = eventHandlerManager.createEventHandler(
                        eventName, unpauseEventData,
                        model, options
                    )
                    val pb = eventHandler.buildMessage(
                        model.state, model.visit,
                        model.flowModel
                    )
                    // Clearing the exit time and copying the current name into previousState makes
                    // the synthetic package show no transition; if previousState is null, both
                    // assignments are skipped.
                    pb.state.previousState?.exitTimestamp = null
                    pb.state.previousState?.name = pb.state.name
                    callback(pb)
                    // afterEnterState runs only after the package has been delivered, matching the
                    // order in onAfterEvent.
                    eventHandler.afterEnterState(model.visit, model.state)
                }
            }
            "buffering" -> {
                // bufferingStop is emitted for any other event that leaves buffering.
                if (event != "bufferingStop") {
                    Logger.w(TAG, "inserting missed bufferingStop before $event")
                    // generate bufferingStop event
                    val eventName = "bufferingStop"
                    val bufferingStopEventData = mapOf<String, Any>(
                        "msgTriggeredBy" to "analytics",
                        "eventCaseId" to eventName
                    )
                    val eventHandler = eventHandlerManager.createEventHandler(
                        eventName, bufferingStopEventData,
                        model, options
                    )
                    val pb = eventHandler.buildMessage(
                        model.state, model.visit,
                        model.flowModel
                    )
                    pb.state.previousState?.exitTimestamp = null
                    pb.state.previousState?.name = pb.state.name
                    callback(pb)
                    eventHandler.afterEnterState(model.visit, model.state)
                }
                // This check is separate, so buffering to initiating by an event other than
                // bufferingStop emits two packages, bufferingStop first and then playbackStop,
                // each from its own handler.
                if (into == "initiating") {
                    Logger.w(TAG, "inserting missed playbackStop before $event")
                    // generate playbackStop event
                    val eventName = "playbackStop"
                    val playbackStopEventData = mapOf<String, Any>(
                        "msgTriggeredBy" to "analytics",
                        "eventCaseId" to eventName
                    )
                    val eventHandler = eventHandlerManager.createEventHandler(
                        eventName, playbackStopEventData,
                        model, options
                    )
                    val pb = eventHandler.buildMessage(
                        model.state, model.visit,
                        model.flowModel
                    )
                    pb.state.previousState?.exitTimestamp = null
                    pb.state.previousState?.name = pb.state.name
                    callback(pb)
                    eventHandler.afterEnterState(model.visit, model.state)
                }
            }
            "scrubbing" -> {
                // Any event except playbackTrickPlayStop that leaves scrubbing gets a synthetic
                // playbackTrickPlayStop first.
                if (event != "playbackTrickPlayStop") {
                    Logger.w(TAG, "inserting missed playbackTrickPlayStop before $event")
                    // generate playbackTrickPlayStop event
                    val eventName = "playbackTrickPlayStop"
                    val playbackStopEventData = mapOf<String, Any>(
                        "msgTriggeredBy" to "analytics",
                        "eventCaseId" to eventName
                    )
                    val eventHandler = eventHandlerManager.createEventHandler(
                        eventName, playbackStopEventData,
                        model, options
                    )
                    val pb = eventHandler.buildMessage(
                        model.state, model.visit,
                        model.flowModel
                    )
                    pb.state.previousState?.exitTimestamp = null
                    pb.state.previousState?.name = pb.state.name
                    callback(pb)
                    eventHandler.afterEnterState(model.visit, model.state)
                }
            }
        }
    }

    /**
     * Starts a new session when the app is foregrounded after the session reset interval
     */
    override fun onBeforeEvent(
        event: String, from: String,
        into: String, data: Map<String, Any?>, model: Model,
        options: Map<EventOptions, Any?>?, callback: (Package) -> Unit
    ) {
        when (event) {
            "applicationActivity" -> {
                // Only the "foregrounded" opType is checked; other applicationActivity data emits
                // nothing.
                if (data["opType"] == "foregrounded") {
                    // If no backgrounded timestamp was recorded, no session check happens.
                    model.visit.applicationDetails?.appBackgroundedTimestamp?.let {
                        // toSeconds truncates: backgrounded at 1,000,000 ms and now 1,061,500 ms
                        // gives 61,500 ms, which becomes 61 s.
                        val diff = TimeUnit.MILLISECONDS.toSeconds(timeProvider.currentTimeMillis() - it)
                        // With an interval of 60, the 61 s above triggers a new session; exactly
                        // 60 s also does, because the test is >=.
                        if (diff >= settings.venonaIntervalToResetSession) {
                            Logger.d(TAG, "visit expired, generating new visit id")
                            // The startSession package is built with an empty data map from the
                            // current model.
                            callback(
                                eventHandlerManager.createEventHandler(
                                    "startSession", mapOf(),
                                    model, options
                                ).buildMessage(
                                    model.state, model.visit,
                                    model.flowModel
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onAfterEvent(
        event: String, from: String,
        into: String, data: Map<String, Any?>, model: Model,
        options: Map<EventOptions, Any?>?, callback: (Package) -> Unit
    ) {

        val eventHandler = eventHandlerManager.createEventHandler(
            event, data, model, options
        )
        // The mere presence of the SET_VALUE key, even with a null value, suppresses the package,
        // while afterEnterState still runs below.
        if (options == null || !options.containsKey(EventOptions.SET_VALUE)) {
            callback(
                eventHandler.buildMessage(
                    model.state, model.visit,
                    model.flowModel
                )
            )
        }
        eventHandler.afterEnterState(model.visit, model.state)
    }

    override fun onChangeState(
        event: String, from: String,
        into: String, data: Map<String, Any?>, model: Model,
        options: Map<EventOptions, Any?>?, callback: (Package) -> Unit
    ) {
        // model.state is changed in place; the old state's values are copied into previousState
        // before they are overwritten.
        val currentState = model.state
        val time = timeProvider.currentTimeMillis()
        // On the first transition the name is null, so no previousState is recorded.
        currentState.name?.let { // current state already exists
            // An existing previousState object is reused and each of its fields is overwritten.
            val state = currentState.previousState ?: PreviousState()
            state.name = currentState.name
            state.entryTimestamp = currentState.entryTimestamp
            state.entryVideoPosition = currentState.entryVideoPosition
            state.exitTimestamp = time
            // The exit position is the current playback position, not the position recorded at
            // entry.
            state.exitVideoPosition = currentState.currentVideoPosition
            currentState.previousState = state
        }
        // changing state for events that are allowed to do so
        currentState.name = into
        // The new entry time equals the old state's exit time, so consecutive states share one
        // boundary; entryVideoPosition is not reset here.
        currentState.entryTimestamp = time
        // An empty activeStates set leaves the previously stored list unchanged.
        if (model.activeStates.isNotEmpty()) {
            currentState.activeStates = model.activeStates.toList()
        }
        model.state = currentState
    }

    /**
     * Does nothing, so entering a state emits no package from here.
     */
    override fun onAfterEnterState(
        event: String, from: String,
        into: String, data: Map<String, Any?>, model: Model,
        options: Map<EventOptions, Any?>?, callback: (Package) -> Unit
    ) {
        // override to build after enter state event
    }

    /**
     * The error code depends only on the event's category: login gives AN2300, ad or playback
     * gives AN2500, and every other result, including unknown categories, gives AN2100.
     */
    private fun getErrorCode(event: String): ErrorCodes {
        return when (Events.getCategory(event)) {
            "login" -> ErrorCodes.AN2300
            "ad", "playback" -> ErrorCodes.AN2500
            else -> ErrorCodes.AN2100
        }
    }

    companion object {
        /**
         * Tag used for the warning and debug log lines written when events are inserted or a visit
         * expires.
         */
        private const val TAG = "StateListenerImp"
    }
}
