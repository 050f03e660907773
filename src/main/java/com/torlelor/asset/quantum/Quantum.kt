/*
 * Provides the app-wide analytics entry point: callers init with a data map, start a session with
 * settings, then report events through track and its set and page-view wrappers. Initialization
 * builds device, network and Room-backed storage providers, then on a background thread fetches
 * the requirement specs and zips them with the session-start signal. The state machines and
 * AnalyticsCore are therefore built only once both the specs and startSession have arrived, in
 * either order. Until then every track call is held in eventsQueue, with session-start events put
 * at the head, and initializeCore replays the queue into the core. The initialized and
 * sessionStarted flags, the shared settings object and the disposables tie these steps together,
 * and dispose resets the flags.
 */
package com.torlelor.asset.quantum

import android.content.Context
import android.content.res.Resources
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import com.torlelor.asset.quantum.constants.Environment
import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.constants.network.NetworkStatus
import com.torlelor.asset.quantum.core.AnalyticsCore
import com.torlelor.asset.quantum.core.ConcurrentStateMachine
import com.torlelor.asset.quantum.core.EventHandlerManager
import com.torlelor.asset.quantum.core.StateListenerImp
import com.torlelor.asset.quantum.core.model.Bulk
import com.torlelor.asset.quantum.core.model.ConcurrentTransitions
import com.torlelor.asset.quantum.core.model.quntum.PersistenceRules
import com.torlelor.asset.quantum.core.model.quntum.QuantumSpecsTools
import com.torlelor.asset.quantum.core.model.settings.Settings
import com.torlelor.asset.quantum.core.model.state.playback.SegmentInfo
import com.torlelor.asset.quantum.core.services.ServiceController
import com.torlelor.asset.quantum.core.statemachine.StateMachine
import com.torlelor.asset.quantum.core.statemachine.StateMachineImp
import com.torlelor.asset.quantum.core.statemachine.Transitions
import com.torlelor.asset.quantum.os.DeviceProvider
import com.torlelor.asset.quantum.os.Logger
import com.torlelor.asset.quantum.os.NetworkProvider
import com.torlelor.asset.quantum.os.Storage
import com.torlelor.asset.quantum.os.TimeProvider
import com.torlelor.asset.quantum.os.db.BulksDB
import com.torlelor.asset.quantum.os.imp.AndroidDevice
import com.torlelor.asset.quantum.os.imp.AndroidLifeCycleObserver
import com.torlelor.asset.quantum.os.imp.AndroidLog
import com.torlelor.asset.quantum.os.imp.AndroidTime
import com.torlelor.asset.quantum.os.imp.LocalStorage
import com.torlelor.asset.quantum.os.imp.NetworkProviderImp
import com.torlelor.asset.quantum.repository.HelixRepository
import com.google.gson.Gson
import com.velbelix.sportsnet.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Single process-wide instance; every public reporting call funnels into track, which is
 * synchronized on this object, as are startSession and initializeCore.
 */
object Quantum : AnalyticsAPI {

    /**
     * Assigned only inside the specs subscription, before initialized is set, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var stateMachine: StateMachine
    /**
     * Built from the concurrent transitions; initializeCore uses it instead of stateMachine when
     * settings.quantumConcurrentStates is true.
     */
    internal lateinit var concurrentStateMachine: StateMachine
    /**
     * Shared, mutable settings: startSession merges caller settings into it, initComponents and
     * the requirements metadata overwrite customer and domain, and the same instance is handed to
     * the state listeners and the core.
     */
    internal var settings = Settings()

    /**
     * Created by initializeCore; the public getters check ::core.isInitialized before touching it.
     */
    private lateinit var core: AnalyticsCore
    private lateinit var helixRepository: HelixRepository
    private lateinit var specs: QuantumSpecsTools

    private lateinit var device: DeviceProvider
    private lateinit var network: NetworkProvider
    private lateinit var storage: Storage

    private val time: TimeProvider = AndroidTime()
    /**
     * Holds the specs and error subscriptions; dispose clears it, while a disabled startSession
     * disposes it outright, after which the composite disposes any newly added subscription at
     * once.
     */
    internal val disposables = CompositeDisposable()

    /**
     * Becomes true only after the specs arrive and both state machines are built; init itself
     * never sets it.
     */
    internal val initialized = AtomicBoolean(false)
    private val sessionStarted = AtomicBoolean(false)

    /**
     * Anything published here is tracked as an "error" event by the subscription added in
     * initComponents; HelixRepository also receives this subject.
     */
    internal val errorSubject = PublishSubject.create<Map<String, Any?>>()
    /**
     * Fed from the core only in the DEV environment with venonaDevelopMode on; exposed through
     * postObservable.
     */
    internal val postBulkSubject = PublishSubject.create<Bulk>()
    /**
     * Signals the session start once; a SingleSubject keeps only the first settings passed to
     * onSuccess, and the specs zip waits for it.
     */
    internal val sessionStartedSubject: SingleSubject<Settings> = SingleSubject.create()

    /**
     * Events tracked before the core is ready, in replay order; synchronized because track may add
     * while initializeCore drains it under the list's lock.
     */
    private val eventsQueue: MutableList<QueueDataHolder> by lazy {
        Collections.synchronizedList(LinkedList())
    }

    private val gson: Gson by lazy {
        Gson()
    }

    private const val TAG = "Analytics"
    private const val APPLICATION_TYPE_ANDROID = "Android"

    private val lifeCycleObserver = AndroidLifeCycleObserver()
    private var environment: Environment = Environment.PROD

    /**
     * Accumulates the init map plus session-time fields; startSession sends the whole map as the
     * session event's data.
     */
    private val initializationData: MutableMap<String, Any?> = mutableMapOf()

    override fun init(context: Context, data: Map<String, Any?>) {
        // Only an exact match with Environment.DEV.value selects DEV; a missing or different value
        // falls back to PROD, which also turns logging off below.
        environment = if (data["appEnvName"] == Environment.DEV.value) {
            Environment.DEV
        } else {
            Environment.PROD
        }
        Logger.setLogger(
            AndroidLog(), if (environment == Environment.DEV) {
                Logger.Level.VERBOSE
            } else {
                Logger.Level.NONE
            }
        )

        // Runs before the data is copied into initializationData because initComponents reads the
        // map passed in; a missing appName or requirementsVersion throws here, leaving
        // initializationData empty.
        initComponents(context, data)
        initializationData.putAll(data)
    }

    /**
     * Used to set up anything related to Prerequisite for event "App Launched" (startSession).
     *
     * @return void
     */
    @Synchronized
    override fun startSession(settings: Settings) {
        // Merges before any check, so even a disabled or repeated call changes the stored
        // settings; the enabled check below reads the argument, not the merged result.
        Quantum.settings.merge(settings)
        if (!settings.venonaEnabled) {
            Logger.w(TAG, "Analytics disabled, not starting.")
            // Disposing rather than clearing means subscriptions added to this composite later are
            // disposed as soon as they are added.
            if (!disposables.isDisposed) {
                disposables.dispose()
            }
            return
        }

        // A second call returns here; the SingleSubject could not signal a second session start
        // anyway.
        if (sessionStarted.get()) {
            Logger.w(TAG, "Analytics already started.")
            return
        }

        Logger.v(TAG, "startSession : $settings")

        // Read from the data stored by init, so calling startSession before init throws here.
        val appName =
            (initializationData["appName"]) as String?
                ?: throw IllegalArgumentException(
                    "Application name not defined. Please provide valid value for key " +
                        "UnifiedKeys.APPLICATION_DETAILS_APP_NAME or appName in the initialization data."
                )

        // Switch-case to determining the session event case id based on application name
        val sessionEventCaseId = settings.startSessionEventCaseId ?: when (appName) {
            "OneApp" -> "Android_startSession"
            "RegionalSportsNetwork" -> "RegionalSportsNetwork_android_startSession"
            "TechMobile" -> "TechMobile_startSession"
            "SpectrumLocal" -> "SpectrumLocal_Android_startSession"
            else -> "startSession"
        }
        // Uses the same realTimeMillis source that track uses for the REALTIME option; the three
        // maps merged next overwrite any same-named keys that came from the init data.
        initializationData["initTime"] = time.realTimeMillis()
        initializationData.putAll(getConnectionData())
        initializationData.putAll(getApplicationDetailsData())
        initializationData.putAll(getDeviceData())
        // Track session start
        track(sessionEventCaseId, initializationData, null)

        // Taken from the argument's venonaLogging flag, and applied only after the session event
        // has been queued.
        Logger.LOGGING_ENABLED = settings.venonaLogging
        // Set only after the session event has been tracked, so that event always lands in the
        // queue; an id containing "startSession" goes to the head, e.g. ahead of page views
        // tracked before startSession, while a custom id without that text goes to the tail.
        sessionStarted.set(true)
        // Completes the zip in initComponents: if the specs are already in, the core is built and
        // the queue drained following this call, otherwise that happens when the specs arrive.
        sessionStartedSubject.onSuccess(settings)
    }

    /**
     * Stored on the passed settings before the merge, so it overrides the appName-based choice of
     * session event id.
     */
    override fun startSession(eventCaseId: String, settings: Settings) {
        settings.startSessionEventCaseId = eventCaseId
        startSession(settings)
    }

    /**
     * Used to capture all UI Interactions
     *
     * @param eventCaseId the name of the event; the call is ignored when it is null
     *
     * @param data is used to set key:value - UnifiedKeys:customData
     *
     * @param options the options of the event
     */
    @Synchronized
    override fun track(
        eventCaseId: String?,
        data: Map<String, Any?>?,
        options: Map<String, Any?>?
    ) {
        // Disabled analytics drop the event entirely; it is not queued for later.
        if (!settings.venonaEnabled) {
            return
        }
        if (eventCaseId == null) {
            Logger.e(TAG, "parameter eventCaseId null ignoring track call")
            return
        }

        // Copies so the caller's maps are never modified and later changes to them do not reach a
        // queued event.
        val eventData = data?.toMutableMap() ?: mutableMapOf()
        val eventOptions = options?.toMutableMap() ?: mutableMapOf()

        // Default times are stamped only when the caller gave none, so a queued event keeps the
        // time it was tracked, not the time it is replayed.
        if (!eventOptions.containsKey(EventOptions.TIMESTAMP.value)) {
            eventOptions[EventOptions.TIMESTAMP.value] = time.currentTimeMillis()
        }
        if (!eventOptions.containsKey(EventOptions.REALTIME.value)) {
            eventOptions[EventOptions.REALTIME.value] = time.realTimeMillis()
        }
        (data?.get("eventType") as String?)?.let { eventType: String ->
            when (eventType) {
                "pageViewPartiallyRendered" -> {
                    // A recognized eventType in data overrides any SET_VALUE from options; e.g.
                    // eventType "pageViewInit" with options SET_VALUE "x" ends with SET_VALUE
                    // "pageViewInit". Other eventType values leave the options alone.
                    eventOptions[EventOptions.SET_VALUE.value] =
                        "pageViewPartiallyRendered"
                }
                "pageViewCompleted" -> {
                    eventOptions[EventOptions.SET_VALUE.value] =
                        "pageViewCompleted"
                }
                "pageViewInit" -> {
                    eventOptions[EventOptions.SET_VALUE.value] = "pageViewInit"
                }
                "pageViewCancel" -> {
                    eventOptions[EventOptions.SET_VALUE.value] =
                        "pageViewCancel"
                }
            }
        }
        // Any key the lookup rejects with IllegalArgumentException becomes SET_VALUE; since toMap
        // keeps the last pair for a repeated key, the last such entry in iteration order replaces
        // an earlier SET_VALUE.
        val allOptions = eventOptions.map { (key: String, value: Any?) ->
            val option = try {
                EventOptions.getEventOptionByValue(key)
            } catch (e: IllegalArgumentException) {
                EventOptions.SET_VALUE
            }
            option to value
        }.toMap()

        // If session not started or the relevant lib components not initialized yet, keep in track queue
        if (!initialized.get() || !::core.isInitialized || !sessionStarted.get()) {
            // save track call until initialized
            val dataHolder = QueueDataHolder(eventCaseId, eventData, allOptions)
            // Session-start events go to index 0; with two of them, the later one ends up first.
            if (eventCaseId.contains("startSession")) {
                eventsQueue.add(0, dataHolder)
            } else {
                eventsQueue.add(dataHolder)
            }
        } else {
            // remove null and empty values
            val sendData: MutableMap<String, Any?> = mutableMapOf()
            val sendOptions: MutableMap<EventOptions, Any?> = mutableMapOf()

            // Drops nulls and empty collections, arrays and maps; empty strings and all other
            // values pass, e.g. {a=null, b=[], c=""} sends only c.
            for ((key, value) in eventData) {
                if (
                    when (value) {
                        is Collection<*> -> {
                            value.isNotEmpty()
                        }
                        is Array<*> -> {
                            value.isNotEmpty()
                        }
                        is Map<*, *> -> {
                            value.isNotEmpty()
                        }
                        else -> value != null
                    }
                ) {
                    sendData[key] = value
                }
            }
            // Options with null values are dropped, even if the caller set them on purpose.
            for ((option, data) in allOptions) {
                if (data != null) {
                    sendOptions[option] = data
                }
            }
            // Runs while this object's lock is held, so core.track calls from this path never
            // overlap.
            core.track(eventCaseId, sendData, sendOptions)
        }
    }

    /**
     * A null id is skipped without the error log that track would write; the other page-view
     * wrappers behave the same.
     */
    override fun pageViewInit(eventCaseId: String?, data: Map<String, Any?>?) {
        eventCaseId?.let {
            track(
                it, data,
                mapOf(EventOptions.SET_VALUE.value to "pageViewInit")
            )
        }
    }

    override fun pageViewPartiallyRendered(eventCaseId: String?, data: Map<String, Any?>?) {
        eventCaseId?.let {
            track(
                it, data,
                mapOf(EventOptions.SET_VALUE.value to "pageViewPartiallyRendered")
            )
        }
    }

    override fun pageViewCompleted(eventCaseId: String?, data: Map<String, Any?>?) {
        eventCaseId?.let {
            track(
                it, data,
                mapOf(EventOptions.SET_VALUE.value to "pageViewCompleted")
            )
        }
    }

    override fun pageViewCancel(eventCaseId: String?, data: Map<String, Any?>?) {
        eventCaseId?.let {
            track(
                eventCaseId, data,
                mapOf(EventOptions.SET_VALUE.value to "pageViewCancel")
            )
        }
    }

    /**
     * A null flag is still sent: set skips only a null map, and track's filter then drops the null
     * entry, leaving an event with no data.
     */
    override fun setMirroring(isMirroring: Boolean?) {
        set("setMirroring", mapOf("mirroring" to isMirroring))
    }

    override fun setLinkedDeviceId(deviceId: String?) {
        set("setLinkedDeviceId", mapOf("deviceLinkedId" to deviceId))
    }

    override fun setPermissionSettings(permissions: Map<String, String>?) {
        set("setPermissionSettings", mapOf("permissionSettings" to permissions))
    }

    /**
     * Unlike setMirroring, a null name sends nothing at all.
     */
    override fun setApplicationName(applicationName: String?) {
        applicationName?.let {
            set("setApplicationName", mapOf("appName" to applicationName))
        }
    }

    /**
     * Either list may be null or empty; track drops such entries, so two null lists send the event
     * with no fields.
     */
    override fun setExperimentConfigurations(experimentUuids: List<String>?, variantUuids: List<String>?) {
        set(
            "setExperimentConfigurations",
            mapOf(
                "experimentUuids" to experimentUuids,
                "variantUuids" to variantUuids
            )
        )
    }

    override fun setPictureInPicture(pictureInPicture: Boolean?) {
        set("setPictureInPicture", mapOf("pictureInPicture" to pictureInPicture))
    }

    override fun setSplitScreen(splitScreen: Boolean?) {
        set("setSplitScreen", mapOf("splitScreen" to splitScreen))
    }

    override fun setReferrerLink(referrerLink: String?) {
        set("setReferrerLink", mapOf("appRefLink" to referrerLink))
    }

    override fun setReferrerLocation(referrerLocation: String?) {
        set("setReferrerLocation", mapOf("appRefLocation" to referrerLocation))
    }

    /**
     * Sent with an empty data map, so the event carries only its options.
     */
    override fun featureStop() {
        track(
            "setFeatureStop", emptyMap(),
            mapOf(EventOptions.SET_VALUE.value to "setFeatureStop")
        )
    }

    /**
     * Returns null until the core exists, that is, until both the specs and the session start have
     * arrived.
     */
    override fun getVisitId(): String? {
        if (!initialized.get() || !::core.isInitialized) {
            return null
        }
        return core.visitId
    }

    override fun setVisitInFocus(inFocus: Boolean?) {
        set("setInFocus", mapOf("inFocus" to inFocus))
    }

    override fun getPlayerSessionId(): String? {
        if (!initialized.get() || !::core.isInitialized) {
            return null
        }
        return core.getPlayerSessionId()
    }

    override fun setPlaybackCapping(capping: String?) {
        capping?.let { set("setPlaybackCapping", mapOf("playbackCapping" to capping)) }
    }

    /**
     * A null list sends nothing; an empty list still sends the event, but track drops the empty
     * entry.
     */
    override fun setSegment(segmentInfo: List<SegmentInfo>?) {
        segmentInfo?.let { set("setSegment", mapOf("plbkSegmentInfo" to segmentInfo)) }
    }

    /**
     * Used to set player test fields if needed
     *
     * @param Int? is set key:value - UnifiedKeys:customData
     *
     * @return void
     *
     */
    override fun setPlayerTestFields(droppedFrames: Int?, frameRate: Int?, bufferLengthMs: Int?) {
        // An all-null call sends nothing; otherwise only the non-null fields go into the map.
        if (droppedFrames == null && frameRate == null && bufferLengthMs == null) return
        val fields = mutableMapOf<String, Any>()
        droppedFrames?.let { it1 -> fields["plbkDroppedFrames"] = it1 }
        frameRate?.let { it1 -> fields["plbkFrameRate"] = it1 }
        bufferLengthMs?.let { it1 -> fields["plbkBufferLengthMs"] = it1 }

        set("setPlayerTestFields", fields)
    }

    override fun setTrafficOriginId(id: String?) {
        id?.let { set("setTrafficOriginId", mapOf("trafficOriginId" to id)) }
    }

    /**
     * Used to set technician quad id if needed
     *
     * @param String is set key:value - UnifiedKeys:customData
     *
     * @return void
     *
     */
    override fun setTechnicianQuadId(quadId: String?) {
        quadId?.let { set("setTechnicianQuadId", mapOf("quadId" to quadId)) }
    }

    override fun setDeviceLocation(location: String?) {
        location?.let { set("setDeviceLocation", mapOf("connectionDeviceLocation" to location)) }
    }

    /**
     * Getter used to return set ApplicationName if needed
     *
     * @return the application name, "OneApp" when not available
     *
     */
    override fun getApplicationName() =
        if (!initialized.get() || !::core.isInitialized) "OneApp" else core.applicationName ?: "OneApp"

    /**
     * Getter used to return set ApplicationType if needed
     *
     * @return the application type, "Android" when not available
     *
     */
    override fun getApplicationType() =
        if (!initialized.get() || !::core.isInitialized) APPLICATION_TYPE_ANDROID else core.applicationType ?: APPLICATION_TYPE_ANDROID

    /**
     * Sends the caller's map unchanged under the id "setBuyflowPromotionFields"; a null map sends
     * nothing.
     */
    override fun setBuyFlowPromotionFields(data: Map<String, Any?>?) {
        set("setBuyflowPromotionFields", data)
    }

    /**
     * Used mainly for map set methods to capture all custom data of System Delegated Events
     *
     * @param String setMethodId is used for EventCaseId parameter value
     *
     * @param Map is used to set key:value - UnifiedKeys:customData
     *
     * @return void
     */
    override fun set(setMethodId: String, data: Map<String, Any?>?) {
        // Every set call goes through track with SET_VALUE equal to the method id, so the id
        // serves as both the event case id and the option value.
        data?.let { track(setMethodId, it, mapOf(EventOptions.SET_VALUE.value to setMethodId)) }
    }

    /**
     * Used to set Id3Tag if needed
     *
     * @param Boolean is set key:value - UnifiedKeys:customData
     *
     * @return void
     */
    override fun setId3Tag(id3Tag: Boolean?) {
        id3Tag?.let { set("setId3Tags", mapOf("id3Tags" to it)) }
    }

    /**
     * Used to set autoAccessEnabled if needed
     *
     * @param Boolean is set key:value - UnifiedKeys:customData
     *
     * @return void
     */
    override fun setAutoAccessEnabled(enabled: Boolean?) {
        // Sent as the string "true" or "false", whereas setId3Tag sends the Boolean itself.
        enabled?.let { set("setAutoAccessEnabled", mapOf("autoAccessEnabled" to enabled.toString())) }
    }

    /**
     * Used to set Resolution fields (Window & Video) if needed
     *
     * @param String? is set key:value - UnifiedKeys:customData
     *
     * @return void
     */
    override fun setResolution(viewPortResolution: String?, videoResolution: String?) {
        val settings = mutableMapOf<String, Any>()
        viewPortResolution?.let { settings["viewPortResolution"] = it }
        videoResolution?.let { settings["videoResolution"] = it }

        // Skips the event when both values are null.
        if (settings.isNotEmpty()) set("setResolution", settings)
    }

    /**
     * Used to set Max Video Details fields if needed
     *
     * @param String? is set key:value - UnifiedKeys:customData
     *
     * @return void
     */
    override fun setMaxVideoDetails(maxVideoResolution: String?, maxBitRateBps: Int?) {
        // Unlike setResolution, this sends the event even when both values are null, then with an
        // empty data map; setClientLocation below does the same.
        val settings = mutableMapOf<String, Any>()
        maxVideoResolution?.let { settings["maxVideoResolution"] = it }
        maxBitRateBps?.let { settings["maxBitRateBps"] = it }

        set("setMaxVideoDetails", settings)
    }

    /**
     * Used to set Client Location if needed
     *
     * @param String? is set key:value - UnifiedKeys:customData
     *
     * @return void
     */
    override fun setClientLocation(latitude: String?, longitude: String?) {
        val settings = mutableMapOf<String, Any>()
        latitude?.let { settings["clientLatitude"] = it }
        longitude?.let { settings["clientLongitude"] = it }

        set("setClientLocation", settings)
    }

    /**
     * Used to set Secondary Playback Id if needed
     *
     * @param String? is set key:value - UnifiedKeys:customData
     *
     * @return void
     */
    override fun setSecondaryPlaybackId(playbackId: String?) {
        playbackId?.let { set("setSecondaryPlaybackId", mapOf("secondaryPlaybackId" to playbackId)) }
    }

    /**
     * Used to set LocationStatus if needed
     *
     * @param String? is set key:value - UnifiedKeys:customData
     *
     * @return void
     */
    override fun setLocationStatus(
        locationStatus: String?,
        bleLocationStatus: String?,
        gpsLocationStatus: String?,
        networkLocationStatus: String?
    ) {
        val settings = mutableMapOf<String, Any>()
        locationStatus?.let { settings["locationStatus"] = it }
        bleLocationStatus?.let { settings["bleLocationStatus"] = it }
        gpsLocationStatus?.let { settings["gpsLocationStatus"] = it }
        networkLocationStatus?.let { settings["networkLocationStatus"] = it }

        // Nests the statuses under permissionSettings, the same key setPermissionSettings uses.
        if (settings.isNotEmpty()) set("setLocationStatus", mapOf("permissionSettings" to settings))
    }

    internal fun postObservable(): PublishSubject<Bulk> {
        return postBulkSubject
    }

    /**
     * Dispose all event bus and rx streams
     */
    internal fun dispose() {
        // Clearing rather than disposing lets the composite accept new subscriptions; the reset
        // flags make later track calls queue again, while core and the state machines stay
        // assigned.
        disposables.clear()
        initialized.set(false)
        sessionStarted.set(false)
        // Has no effect when the model holds no visit.
        ServiceLocator.instance().model().visit?.applicationDetails = null
    }

    internal fun loadConcurrentTransitions(): ConcurrentTransitions {
        try {
            // Only a missing resource is caught; a parse error from Gson propagates to the caller,
            // here and in the two loaders below.
            val transitionsJson = storage.readRawResource(R.raw.concurrent_transitions)

            return gson.fromJson(transitionsJson, ConcurrentTransitions::class.java)
        } catch (e: Resources.NotFoundException) {
            Logger.e(
                TAG,
                "Failed to load concurrent_transitions." +
                    " Resource R.raw.concurrent_transitions",
                e
            )
        }
        // Fallback with no transitions when the resource is missing.
        return ConcurrentTransitions(mapOf())
    }

    internal fun loadTransitions(): Transitions {
        try {
            val transitionsJson = storage.readRawResource(R.raw.transitions)

            return gson.fromJson(transitionsJson, Transitions::class.java)
        } catch (e: Resources.NotFoundException) {
            Logger.e(TAG, "Failed to load transitions. Resource R.raw.transitions", e)
        }
        return Transitions(mapOf())
    }

    internal fun loadSpecs(): QuantumSpecsTools {
        try {
            val specs = storage.readRawResource(R.raw.quantum_specs_tools)
            return gson.fromJson(specs, QuantumSpecsTools::class.java)
        } catch (e: Resources.NotFoundException) {
            Logger.e(TAG, "Failed to load specs. Resource R.raw.quantum_specs_tools", e)
        }
        // Fallback with no persistence rules when the resource is missing.
        return QuantumSpecsTools("", PersistenceRules(mapOf()))
    }

    private fun initComponents(context: Context, initData: Map<String, Any?>) {
        // This guard only takes effect once the specs subscription has run, because that is where
        // initialized becomes true.
        if (initialized.get()) {
            Logger.w(TAG, "Components are already initialized.")
            return
        }

        // Defaults set here may later be replaced by the requirements metadata.
        val customer = initData["customer"] as String?
        settings.venonaCustomer = customer ?: "Northwind"

        val domain = initData["domain"] as String?
        settings.venonaDomain = domain ?: "video"

        // Init device provider
        device = AndroidDevice(context)

        // Init network provider
        val observableHeaders = setOf("Samsung")
        network = NetworkProviderImp(context, observableHeaders)

        // Init storage provider
        val db = Room.databaseBuilder(
            context, BulksDB::class.java,
            "venona_bulk"
        ).fallbackToDestructiveMigration().build()
        storage = LocalStorage(context, db)

        // Adding the observer can throw, for instance off the main thread; the error is logged and
        // initialization continues without lifecycle events.
        try {
            val lifecycle = ProcessLifecycleOwner.get()
            lifecycle.lifecycle.addObserver(lifeCycleObserver)
        } catch (e: Exception) {
            Logger.e(TAG, "Error adding lifecycle observer", e)
        }

        // Checked on the caller's thread, so a missing appName or requirementsVersion throws from
        // init before any background work starts.
        val appName = initData["appName"] as String?
            ?: throw IllegalArgumentException(
                "Application name not defined. Please provide valid value for key " +
                    "UnifiedKeys.APPLICATION_DETAILS_APP_NAME or appName in the initialization data."
            )
        val appType = initData["appType"] as String? ?: APPLICATION_TYPE_ANDROID
        val appReqVersion = initData["requirementsVersion"] as String?
            ?: throw IllegalArgumentException(
                "Helix version for $appName not found. Please provide a valid value for key " +
                    "UnifiedKeys.REQUIREMENTS_VERSION or requirementsVersion in the initialization data."
            )

        // Work runs off the caller's thread.
        thread {
            // Storage migration runs before the repository is created, on this background thread.
            migrateLocalStorage(appName, context.filesDir)

            // A build-time entry for appName takes precedence; the passed version is still used as
            // helixCloudVersion.
            val reqVersion = appReqVersion.let {
                BuildConfig.VENONA_REQ[appName] ?: it
            }
            val deployEnv = appReqVersion
            helixRepository =
                HelixRepository(
                    cdnService = ServiceController.createCdnService(
                        "https://cdn.analytics.example"
                    ),
                    localStorage = storage,
                    helixVersion = reqVersion,
                    helixCloudVersion = deployEnv,
                    errorSubject = errorSubject,
                    appName = appName,
                    appType = appType,
                )

            // zipWith waits for both the specs and the first session start, in either order, and
            // emits one pair; an error from getSpecs is only logged, so the core is never built.
            disposables.add(
                helixRepository.getSpecs()
                    .subscribeOn(Schedulers.io())
                    .zipWith(sessionStartedSubject) { requirements, newSettings -> requirements to newSettings }
                    .subscribe({ (requirements, _) ->
                        if (!settings.venonaEnabled) {
                            // Re-checks the shared settings, which the session's merge may have
                            // changed.
                            return@subscribe
                        }
                        // Specs come from the bundled raw resource, while requirements and config
                        // come from the repository.
                        specs = loadSpecs()
                        ServiceLocator.instance().getQuantum().also {
                            it.setSpecs(specs)
                            it.setRequirements(requirements.requirements)
                            val metadata = requirements.requirements.metadata
                            // Only non-empty metadata values overwrite the customer and domain set
                            // from the init data.
                            if (!metadata.customer.isNullOrEmpty()) {
                                settings.venonaCustomer = metadata.customer
                            }
                            if (!metadata.domain.isNullOrEmpty()) {
                                settings.venonaDomain = metadata.domain
                            }

                            it.setHelixConfig(requirements.config)
                        }

                        // Both machines are built whichever one the settings select, each with its
                        // own EventHandlerManager and listener.
                        stateMachine = StateMachineImp(
                            loadTransitions(),
                            StateListenerImp(EventHandlerManager(device, storage, network), settings)
                        )

                        concurrentStateMachine = ConcurrentStateMachine(
                            loadConcurrentTransitions(),
                            StateListenerImp(EventHandlerManager(device, storage, network), settings)
                        )

                        // Must precede initializeCore, which returns early unless initialized is
                        // true.
                        initialized.set(true)
                        initializeCore(appName)
                    }, {
                        Logger.e(TAG, "error getting helix configuration ${it.message}", it)
                    })
            )

            // disposable to receive errors and forward these as normal error requests
            disposables.add(errorSubject.subscribe {
                // Errors go through track, so any raised before the core exists are queued like
                // other events.
                track("error", it, null)
            })
        }
    }

    /**
     * networkStatus is always sent as UNKNOWN; an exception from the provider yields an empty map,
     * so the session event simply lacks these keys.
     */
    private fun getConnectionData(): Map<String, Any?> {
        return try {
            mapOf(
                "networkCellCarrier" to network.cellCarrier,
                "networkCellNetworkType" to network.cellNetworkType.value.lowercase(),
                "networkConnectType" to network.connectionType.value,
                "networkStatus" to NetworkStatus.UNKNOWN.value
            )
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun getApplicationDetailsData(): Map<String, Any?> {
        // drmEnabled is always true; appType falls back to "Android" when init gave none.
        val appTypeValue = initializationData["appType"] ?: APPLICATION_TYPE_ANDROID
        return mapOf(
            "appType" to appTypeValue,
            "drmEnabled" to true
        )
    }

    private fun getDeviceData(): Map<String, Any?> {
        return try {
            // Values from the init data override what the device reports; an exception yields an
            // empty map.
            val deviceFormFactorValue = initializationData["deviceFormFactor"] ?: device.formFactor.value
            val deviceTypeValue = initializationData["deviceType"] ?: device.type.value
            mapOf(
                "deviceFormFactor" to deviceFormFactorValue,
                "deviceType" to deviceTypeValue,
                "deviceModel" to device.model,
                "deviceOperatingSystem" to device.operatingSystem,
                "screenResolution" to device.screenResolution
            )
        } catch (e: Exception) {
            emptyMap()
        }
    }

    @Synchronized
    internal fun initializeCore(appName: String) {
        // All three must hold; called from the specs subscription, it does nothing otherwise.
        if (!settings.venonaEnabled || !initialized.get() || !sessionStarted.get()) {
            return
        }
        Logger.d(TAG, "initializing core")
        // The machine is chosen once per core; changing quantumConcurrentStates later does not
        // switch it.
        val machine = if (settings.quantumConcurrentStates) {
            concurrentStateMachine
        } else {
            stateMachine
        }
        core = AnalyticsCore(
            settings, machine, storage, environment, appName,
            network, helixRepository, lifeCycleObserver
        )

        // process previous saved events while initializing
        synchronized(eventsQueue) {
            // Each replayed track call now finds the core ready and goes straight to core.track,
            // so nothing is re-queued while iterating; this thread already holds the object lock,
            // so the reentrant call does not block.
            val lit = eventsQueue.iterator()
            while (lit.hasNext()) {
                val queueDataHolder = lit.next()
                val eventCaseId = queueDataHolder.eventCaseId
                val data = queueDataHolder.data
                val options = queueDataHolder.options
                // Converts options back to their string values so track can map them again; the
                // stored TIMESTAMP and REALTIME keep the original times.
                val optionsMap = options?.map { (option, value) -> option.value to value }?.toMap()
                track(eventCaseId, data, optionsMap)
                lit.remove()
            }
        }
        if (environment == Environment.DEV && settings.venonaDevelopMode) {
            // Forwards each posted bulk to postBulkSubject only in DEV with venonaDevelopMode on.
            core.postSubscriber().subscribe { bulk -> postBulkSubject.onNext(bulk) }
        }
    }

    private fun renameStorageFile(appName: String, dir: File?) {
        try {
            val oldFile = File(dir, "viper_local_configuration")
            if (oldFile.exists()) {
                // Prefixes appName with no separator, e.g. appName "Foo" gives
                // "Fooviper_local_configuration"; a rename that returns false is not logged.
                val newFile = File(dir, appName + "viper_local_configuration")
                val success = oldFile.renameTo(newFile)
                if (success) {
                    Logger.d(TAG, "file successfully renamed")
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error renaming file", e)
        }
    }

    private fun renameKey(appName: String) {
        try {
            // Copies the value under the appName-prefixed key, then removes the old key; nothing
            // happens when the old key is absent.
            val value = storage.getString("viper_local_configuration_version", null)
            if (value != null) {
                storage.putString(appName + "viper_local_configuration_version", value)
                storage.removeKey("viper_local_configuration_version")
                Logger.d(TAG, "key successfully renamed")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error renaming key", e)
        }
    }

    /**
     * With the default null dir, File resolves the name against the process working directory.
     */
    internal fun migrateLocalStorage(appName: String, dir: File? = null) {
        renameStorageFile(appName, dir) // Rename local storage file (viper_local_configuration)
        renameKey(appName) // Read and write with new key
    }

    /** QueueDataHolder class to hold eventCaseId and data information until the core
     * is initialized and the session is started.
     *
     * @property eventCaseId the name of the event
     * @property data the data related to the event
     * @property options the options related to the event
     */
    data class QueueDataHolder(
        val eventCaseId: String,
        val data: Map<String, Any?>,
        val options: Map<EventOptions, Any?>? = null
    )
}
