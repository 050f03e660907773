/*
 * Builds one analytics Package per event. buildMessage turns the raw data map into a Message, plus
 * optional Operation, Application and Custom parts, and merges feature data into the FlowModel it
 * is given. It then lets the subclass's handleState adjust the visit and state, and calls
 * afterStateChange to prune fields on the deepCopy result. Subclasses supply handleState and may
 * override afterStateChange or afterEnterState. The companion object keeps the sequence counter
 * and the last event time, so numbering and timeSinceLastEventMs run across every handler instance
 * until resetSequence is called.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.ServiceLocator
import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.FlowModel
import com.torlelor.asset.quantum.core.model.Package
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.Application
import com.torlelor.asset.quantum.core.model.message.Custom
import com.torlelor.asset.quantum.core.model.message.Feature
import com.torlelor.asset.quantum.core.model.message.Message
import com.torlelor.asset.quantum.core.model.message.Operation
import com.torlelor.asset.quantum.core.model.state.content.Identifiers
import com.torlelor.asset.quantum.core.utils.setValueForPath
import com.torlelor.asset.quantum.os.Logger

/**
 * Each instance handles one event name with its data map; options may supply TIMESTAMP and
 * REALTIME values in place of the clock.
 */
abstract class EventHandler(protected val eventName: String,
                            protected val data: Map<String, Any?>,
                            protected val options: Map<EventOptions, Any?>?) {

    protected val time = ServiceLocator.instance().time()
    /**
     * Read once when the handler is built; afterEnterState uses its persistence rules.
     */
    private val quantumSpecs = ServiceLocator.instance().getQuantum().getSpecs()

    /**
     * Set by buildMessage. operation, application and custom are assigned only when data
     * qualifies, so on a reused handler they keep an earlier value.
     */
    protected lateinit var message: Message
    protected lateinit var state: State
    protected var operation: Operation? = null
    protected var application: Application? = null
    protected var custom: Custom? = null

    fun buildMessage(state: State, visit: Visit, flowModel: FlowModel? = null): Package {

        // Read once so the default message time and the gap calculation share one value; without
        // the option, each read of the property asks the clock again.
        val timestamp = this.timestamp

        message = Message(data)
        // A timestamp supplied in data wins, and only a missing one is filled in.
        message.timestamp.takeIf { it != null } ?: run { message.timestamp = timestamp }

        if (Operation.shouldPopulate(data)) {
            operation = Operation(data)
        }

        if (Application.shouldPopulate(data)) {
            application = Application(data)
        }

        if (Custom.shouldPopulate(data)) {
            custom = Custom(data)
        }

        // Feature data in the event is merged into the flow. Otherwise an active flow, one with a
        // name, is copied onto the message so every event during the flow carries its feature
        // info, marked as no step change.
        if (Feature.shouldPopulate(data) && flowModel != null) {
            processFeature(visit, flowModel)
        } else if (flowModel?.name != null) {
            //navigationClick is a special case that indicates a feature is resetting
            if (eventName == "selectAction" && operation?.operationType == "navigationClick") {
                // A selectAction whose operationType is navigationClick ends the flow instead, and
                // the message gets no feature block.
                flowModel.reset()
            } else {
                message.feature = Feature().apply {
                    featureName = flowModel.name
                    featureType = flowModel.type
                    featureStepName = flowModel.stepName
                    currentStep = flowModel.currentStep
                    numberOfSteps = flowModel.totalSteps
                    completedSteps = flowModel.completedSteps
                    transactionId = flowModel.transactionId
                    accountNumber = flowModel.accountNumber
                    featureStepChanged = false
                }
            }
        }

        // Search is cleared on playback events and on navigation clicks
        val search = state.search
        // The category here is whatever Message read from data, because handleState has not run
        // yet, so a category that a subclass sets does not clear search.
        search?.let {
            if (message.category == "playback") {
                state.search = null
            } else if (operation?.operationType == "navigationClick") {
                state.search = null
            }
        }

        data["visitAdditionalInformation"]?.let {
            visit.additionalInformation = it.toString()
        }

        // handleState works on the caller's state before the copy. The pruning in afterStateChange
        // touches only this.state, the deepCopy result.
        handleState(visit, state)
        // The !! throws if deepCopy yields null.
        this.state = state.deepCopy()!!

        afterStateChange()

        // Example: a previous event at 1000 and this one at 1250 give 250. The first event after
        // startup or resetSequence gives 0, because lastEventTimeStamp is 0.
        var sinceLast = 0L
        if (lastEventTimeStamp > 0)
            sinceLast = timestamp - lastEventTimeStamp
        lastEventTimeStamp = timestamp

        message.name = eventName
        // Post-increment, so the first message after a reset gets 0.
        message.sequenceNumber = id++
        message.timeSinceLastEventMs = sinceLast
        // The fields are read here, so an Operation that handleState creates or changes is what
        // gets packaged.
        return Package(message, this.state, application, operation, custom)
    }

    /**
     * For each path listed under this eventName in the specs' after rules, calls setValueForPath
     * with a null value. A failing path is logged and the rest still run. buildMessage does not
     * call this.
     */
    open fun afterEnterState(visit: Visit, state: State) {
        //Persistence Specs - After updates
        quantumSpecs?.persistenceRules?.after?.get(eventName)?.forEach {
            try {
                setValueForPath(it, null, state, visit)
            } catch (e: Exception) {
                Logger.e("EventHandler", "Error setting ${it} after ${eventName}")
            }
        }
    }

    /**
     * After calling handleState, setting contents of data into the correct event properties
     * there are some conditions that require additional checks before deciding the event should be included in the package
     * for example: playback.segmentInfo is only included in the package if the eventName is playbackFailure or playbackFailureBeforeRetry
     * Another example: content identifiers are also kept for ad events
     */
    protected open fun afterStateChange() {

        //Remove playback segmentInfo if current event is not a playback failure
        state.playback?.segmentInfo?.let {
            // Only playbackFailure and playbackFailureBeforeRetry keep segmentInfo.
            if (eventName != "playbackFailure" &&
                    eventName != "playbackFailureBeforeRetry") {
                state.playback?.segmentInfo = null
            }
        }

        state.content?.identifiers?.let {
            // Identifiers stay for the playback and ad categories, for pageView and error, or when
            // the event's own data carries identifiers; otherwise they are dropped.
            if (!isPlaybackCategory() &&
                    eventName != "pageView" &&
                    eventName != "error" &&
                    !Identifiers.shouldPopulate(data)) {
                state.content?.identifiers = null
            }
        }
    }

    private fun processFeature(visit: Visit, flow: FlowModel) {

        // featureStart clears the flow first, so it always opens a new flow, even under the name
        // of the active one.
        if (eventName == "featureStart")
            flow.reset()

        // Runs only when Message parsed a feature from data.
        message.feature?.let { feature ->

            val timestamp = this.timestamp

            // With no active flow, the feature starts one, but only if it names a feature.
            if (flow.name == null) {

                if (feature.featureName == null) {
                    return
                }

                if (feature.transactionId == null)
                    // The default transaction id is the visit id, a pipe, then the timestamp, e.g.
                    // "v1|5000".
                    feature.transactionId = "${visit.visitId}|${timestamp}"

                if (feature.featureStepName != null) {
                    // A first step name counts as completed and as a step change.
                    feature.completedSteps = mutableListOf(feature.featureStepName!!)
                    feature.featureStepChanged = true
                } else {
                    feature.completedSteps = mutableListOf()
                }

                flow.name = feature.featureName
                flow.type = feature.featureType
                flow.stepName = feature.featureStepName
                flow.currentStep = feature.currentStep
                flow.totalSteps = feature.numberOfSteps
                flow.completedSteps = feature.completedSteps
                flow.transactionId = feature.transactionId
                flow.accountNumber = feature.accountNumber
            } else {
                // Determine if message.feature is part of flow
                if ((feature.featureName != null) && (feature.featureName != flow.name)) {

                    if (feature.transactionId == null)
                        feature.transactionId = "${visit.visitId}|${timestamp}"

                    //start new flow
                    if (feature.featureStepName != null) {
                        feature.completedSteps = mutableListOf(feature.featureStepName!!)
                        feature.featureStepChanged = true
                    } else {
                        feature.completedSteps = mutableListOf()
                    }

                    flow.name = feature.featureName
                    flow.type = feature.featureType
                    flow.stepName = feature.featureStepName
                    flow.currentStep = feature.currentStep
                    flow.totalSteps = feature.numberOfSteps
                    flow.completedSteps = feature.completedSteps
                    flow.transactionId = feature.transactionId
                    flow.accountNumber = feature.accountNumber
                } else {
                    // Feature is sub set of currently active flow
                    if (feature.featureStepName != null) {
                        // A step is appended only if it differs from the last completed one. With
                        // steps [a, b], step b again leaves [a, b] with featureStepChanged false,
                        // while step a gives [a, b, a].
                        if (feature.featureStepName != flow.completedSteps?.lastOrNull()) {
                            flow.completedSteps?.add(feature.featureStepName!!)
                            feature.featureStepChanged = true
                        } else {
                            // Completed steps don't change
                            feature.featureStepChanged = false
                        }
                    } else {
                        feature.featureStepChanged = false
                    }

                    // The message takes the flow's transaction id, steps and account number; step
                    // counts, type and name come from the flow only when the event left them null.
                    feature.transactionId = flow.transactionId
                    feature.completedSteps = flow.completedSteps

                    feature.accountNumber = flow.accountNumber

                    if (feature.currentStep == null)
                        feature.currentStep = flow.currentStep

                    if (feature.numberOfSteps == null)
                        feature.numberOfSteps = flow.totalSteps

                    if (feature.featureType == null)
                        feature.featureType = flow.type

                    if (feature.featureName == null)
                        feature.featureName = flow.name
                }

                // Reaching the last step, e.g. currentStep 3 of numberOfSteps 3, ends the flow.
                // Both being null also counts as equal and resets it. Otherwise the flow takes the
                // merged values.
                if (feature.currentStep == feature.numberOfSteps) {
                    flow.reset()
                } else {
                    flow.name = feature.featureName
                    flow.type = feature.featureType
                    flow.stepName = feature.featureStepName
                    flow.currentStep = feature.currentStep
                    flow.totalSteps = feature.numberOfSteps
                    flow.completedSteps = feature.completedSteps
                    flow.transactionId = feature.transactionId
                    flow.accountNumber = feature.accountNumber
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Common Options
    ///////////////////////////////////////////////////////////////////////////

    protected val elapsedRealtime: Long
        get() = options?.get(EventOptions.REALTIME) as Long?
                ?: time.realTimeMillis()

    /**
     * Must hold a Long when given, since the cast throws for other types.
     */
    protected val timestamp: Long
        get() = options?.get(EventOptions.TIMESTAMP) as Long?
                ?: time.currentTimeMillis()

    protected fun isPlaybackState(state: State): Boolean {
        return state.name == "playing"
    }

    protected abstract fun handleState(visit: Visit, state: State)

    /**
     * Private Util
     */

    private fun isPlaybackCategory(): Boolean {
        // Reads message, so it is valid only after buildMessage has set it.
        return message.category == "playback" ||
                message.category == "ad"
    }

    fun resetSequence() {
        // These live in the companion object, so this resets numbering and timing for every
        // handler.
        id = 0
        lastEventTimeStamp = 0L
    }

    companion object {
        /**
         * Shared by all EventHandler instances and subclasses.
         */
        private var id : Int = 0
        private var lastEventTimeStamp = 0L
    }

}
