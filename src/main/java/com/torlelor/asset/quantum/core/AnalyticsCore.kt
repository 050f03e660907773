/*
 * Collects analytics events, checks them against the Helix requirements, runs them through the
 * state machine and ships the resulting messages in bulks to a collector endpoint. Calls to track
 * are rate limited on the caller thread and then handed to a single-thread executor. There,
 * page-view and set-value calls go to the PageViewManager or to direct model updates, and the rest
 * go through processEvent and triggerState. Each message the state machine emits is added to the
 * Packer, whose output bulks become CollectorTask jobs. A job runs at once on the collector pool
 * when the network is up, or waits in retryTasks until onStateChange reports internet. At
 * construction, stored bulks and a saved crash point are resent, and timers drive periodic
 * flushing, visit expiration and the Helix spec refresh, which pauses while the app is
 * backgrounded.
 */
package com.torlelor.asset.quantum.core

import com.torlelor.asset.quantum.ServiceLocator
import com.torlelor.asset.quantum.constants.Environment
import com.torlelor.asset.quantum.constants.ErrorCodes
import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.constants.EventOptions.SET_VALUE
import com.torlelor.asset.quantum.constants.RenderStatus
import com.torlelor.asset.quantum.core.model.Bulk
import com.torlelor.asset.quantum.core.model.Package
import com.torlelor.asset.quantum.core.model.settings.Settings
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.core.model.visit.Analytics
import com.torlelor.asset.quantum.core.model.visit.device.LinkedDevice
import com.torlelor.asset.quantum.core.services.CollectorService
import com.torlelor.asset.quantum.core.services.ServiceController
import com.torlelor.asset.quantum.core.statemachine.StateMachine
import com.torlelor.asset.quantum.core.utils.HelixProcessor
import com.torlelor.asset.quantum.core.utils.PageViewManager
import com.torlelor.asset.quantum.core.utils.RateLimiter
import com.torlelor.asset.quantum.core.validator.HelixValidator
import com.torlelor.asset.quantum.extensions.BlockException
import com.torlelor.asset.quantum.handlers.ApplicationCrashHandler
import com.torlelor.asset.quantum.os.AppLifecycle
import com.torlelor.asset.quantum.os.Logger
import com.torlelor.asset.quantum.os.NetworkProvider
import com.torlelor.asset.quantum.os.Storage
import com.torlelor.asset.quantum.os.connection.ConnectivityProvider
import com.torlelor.asset.quantum.os.db.BulkEntity
import com.torlelor.asset.quantum.os.imp.AndroidTime
import com.torlelor.asset.quantum.repository.HelixRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.net.URL
import java.text.DateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

/**
 * Construction has side effects: init immediately subscribes to storage, lifecycle, playback and
 * network, and may submit upload tasks. The class also receives page-view completions from
 * PageViewManager and connectivity changes as a listener.
 */
class AnalyticsCore(
    internal val settings: Settings,
    private val stateMachine: StateMachine,
    internal val localStorage: Storage,
    private val environment: Environment,
    private val appName: String,
    internal val network: NetworkProvider,
    private val helixRepository: HelixRepository,
    private val lifecycle: AppLifecycle
) : PageViewManager.PageListener, ConnectivityProvider.ConnectivityStateListener {
    /**
     * Shared model whose visit, state, playback and flow data are read and changed from the event
     * executor, the timer threads and the Rx callbacks below.
     */
    private val model = ServiceLocator.instance().model()
    private val queue = MessagesQueue(settings.venonaQueueSize)
    private val time = AndroidTime()
    /**
     * Replaced by scheduleFlushTimer after every emitted message, so at most one flush timer is
     * live.
     */
    private var flushTimer: Timer? = null
    private var visitExpirationTimer: Timer? = null
    private val disposables = CompositeDisposable()
    private val helixProcessor = HelixProcessor()
    /**
     * The render timeout setting is in seconds and is converted to milliseconds here, e.g. 30
     * becomes 30000. Passing this as listener routes finished pages back through onTrackPageView.
     */
    private val pageViewManager: PageViewManager by lazy {
        PageViewManager(time, SECONDS.toMillis(settings.venonaIntervalToPageRenderTimeout.toLong()), this)
    }

    /**
     * Packer output is observed in setUpSubscribers. Every bulk it emits becomes one upload task.
     */
    private val packer: Packer by lazy {
        Packer(settings.venonaMessageSize,
            settings.venonaFlushSize,
            settings.venonaDomain ?: "video",
            settings.venonaCustomer ?: "Charter",
            gson,
            queue,
            setOf("loginStart", "loginStop", "logout", "applicationActivity"),
            localStorage
        )
    }

    /**
     * OAuth header value taken from the most recent track call that carried accountOauthToken. It
     * is cleared when a logout message is produced, and its current value is copied into each
     * CollectorTask built from packer output.
     */
    private var authorization: String? = null
    internal val collectorService: CollectorService by lazy {
        ServiceController.createCollectorService(URL(settings.venonaEndPoint).let { "${it.protocol}://${it.host}" })
    }
    /**
     * A single thread runs all queued event work in submission order, so model changes from track,
     * rate-limit errors and playback heartbeats never overlap each other.
     */
    internal val executor: ExecutorService by lazy { Executors.newSingleThreadScheduledExecutor() }
    /**
     * Pool sized by venonaRequestConcurrency. It runs uploads and the staggered resend of stored
     * bulks.
     */
    internal val collectorTasks: ScheduledExecutorService by lazy {
        Executors.newScheduledThreadPool(settings.venonaRequestConcurrency)
    }
    /**
     * Shared with every CollectorTask. Iteration must hold the set's own lock, as onStateChange
     * does.
     */
    internal val retryTasks = Collections.synchronizedSet(mutableSetOf<CollectorTask>())

    private val gson: Gson by lazy { GsonBuilder().create() }
    private val rateLimiter: RateLimiter by lazy {
        RateLimiter(
            settings.venonaMaxEventsSecond,
            SECONDS,
            time
        )
    }
    /**
     * Realtime milliseconds of the last rate-limit error event. Zero means none has been sent yet.
     */
    private var lastRateErrorTimestamp: Long = 0
    /**
     * Receives bulks only in DEV with venonaDevelopMode on. Exposed through postSubscriber.
     */
    private val postSubject: PublishSubject<Bulk> = PublishSubject.create()
    private var helixHertbeatDisposable: Disposable? = null

    internal fun postSubscriber(): Observable<Bulk> = postSubject

    /**
     * Nothing runs until subscribeHelixHeartbeat subscribes. On success the new config is stored.
     * Requirements are replaced and rule extensions re-parsed only when at least one event type is
     * present, so an empty spec keeps the old rules. Errors become completion so the repeat keeps
     * going, and each repeat waits configCheckHeartbeatSeconds, read when the chain is subscribed.
     */
    private val helixHeartbeat = helixRepository
        .refreshSpecs()
        .doOnSuccess {
            ServiceLocator.instance().getQuantum().setHelixConfig(it.config)
            if (it.requirements.eventTypes?.isNotEmpty() == true) {
                ServiceLocator.instance().getQuantum().setRequirements(it.requirements)
                parseExtensions()
            }
        }
        .onErrorComplete()
        .repeatWhen { it.delay(ServiceLocator.instance().getQuantum().getHelixConfig().configCheckHeartbeatSeconds(), SECONDS) }

    /**
     * Runs once at construction. It fills visit analytics and the heartbeat interval, starts all
     * subscriptions and the first Helix refresh, resends any saved crash bulk, and loads rule
     * extensions from the current requirements.
     */
    init {
        setupInitialModelData()
        setUpSubscribers()
        processCrashPoint()
        parseExtensions()
    }

    /**
     * Only the enabled check, the rate check and the token capture run on the caller thread under
     * the lock. Everything else is queued, so track returns before the event is processed.
     * eventTime defaults to the call time, so queued events keep the moment track was called.
     */
    @Synchronized
    fun track(eventCaseId: String, data: Map<String, Any?>, options: Map<EventOptions, Any?>? = null, eventTime: Long = time.currentTimeMillis()) {
        if (!isEnabled()) return

        // Calls carrying a SET_VALUE option never consume a permit, and a limit of zero or less
        // turns limiting off. With a limit of 10, the 11th plain event in the same second is
        // dropped.
        if (settings.venonaMaxEventsSecond > 0 &&
            (options == null || options[SET_VALUE] == null) &&
            !rateLimiter.tryAcquire()) {
            Logger.e(TAG, "Max rate reached. Maximum number of calls/s [${settings.venonaMaxEventsSecond}]. Ignoring $eventCaseId")
            val now = time.realTimeMillis()
            // Report the rate limit as an error event at most once per second
            if (lastRateErrorTimestamp == 0L || now - lastRateErrorTimestamp > 1000) {
                lastRateErrorTimestamp = now
                // Goes to processEvent directly rather than through track, so the error report is
                // not itself rate limited.
                executor.submit {
                    processEvent("error", mapOf(
                        "msgTriggeredBy" to "analytics",
                        "opSuccess" to false,
                        "appErrorCode" to ErrorCodes.AN2004.value,
                        "appErrorType" to "analytics",
                        "appErrorMessage" to "Max rate of ${settings.venonaMaxEventsSecond}/s. Ignoring $eventCaseId"
                    ))
                }
            }
            return
        }

        // Captured before queueing, so it applies to bulks packed from then on. A token abc
        // becomes OAuth oauth_token="abc".
        if (data.containsKey("accountOauthToken")) {
            authorization = "OAuth oauth_token=\"${data["accountOauthToken"]}\""
        }
        executor.submit {

            val helixData = ServiceLocator.instance().getQuantum().getRequirements()
            // Looked up when the task runs, so a Helix refresh between the call and execution can
            // change the outcome.
            val eventType = helixData.eventCases.get(eventCaseId)?.eventType
            when (eventType) {
                "pageView" -> {
                    // A pageView with options but no SET_VALUE is registered and completed in one
                    // step. With null options it falls through to normal processing.
                    if (options != null && !options.containsKey(SET_VALUE)) {

                        // addPage needs a non-null view, so one is created on first use.
                        model.state.view = model.state.view ?: View()
                        // Data is copied into a mutable map so the caller's map is never changed
                        // by the processor.
                        val params = data.toMutableMap()
                        if (helixData.eventCases[eventCaseId] != null) {
                            helixProcessor.addValidData(helixData.eventCases.getValue(eventCaseId), params)
                        }

                        pageViewManager.addPage(eventCaseId, params, model.state.view!!, options)
                        pageViewManager.updateStatus(eventCaseId, RenderStatus.COMPLETE, params, options)
                        return@submit
                    }
                }
                "selectContent", "selectAction" -> {
                    // Selecting content or an action while another page is still rendering marks
                    // that page NO_RENDER. The event itself then goes on to normal processing.
                    if (pageViewManager.isOtherPageInProgress()) {
                        pageViewManager.getCurrentEventCaseId()?.also { pageViewManager.updateStatus(it, RenderStatus.NO_RENDER) }
                    }
                }
                "playbackStreamUriAcquired" -> {
                    // Only the first stream URI per content is recorded. Later ones are dropped
                    // while contentUri is set.
                    if (model.state.content?.stream?.contentUri != null) {
                        Logger.w(TAG, "Ignoring event playbackStreamUriAcquired state.content.stream.contentUri already set")
                        return@submit
                    }
                }
            }

            // Known SET_VALUE commands change state only and produce no event of their own.
            if (processedSetEvent(eventCaseId, data, options)) {
                Logger.d(TAG, "set $eventCaseId : $options : ${data - "accountOauthToken"}")
                return@submit
            }
            // Uses plbkDroppedFrames only when it is an Int, else the model's droppedFrames, else
            // 0. It is read before processEvent, so it reflects the state before this event.
            val dropFrames = data["plbkDroppedFrames"] as? Int ?: model.state.playback?.frames?.droppedFrames ?: 0

            processEvent(eventCaseId, data, options, eventTime)

            // Strictly above 50: a count of 50 adds nothing, while 51 adds a nonFatalPlayerError
            // event after the original.
            if (dropFrames > 50) {
                processEvent("OneApp_error_nonFatalPlayerError", mapOf(
                    "msgCategory" to "nonFatalPlayerError",
                    "msgTriggeredBy" to "application",
                    "appErrorType" to "nonFatalPlayerError",
                    "appErrorCode" to ErrorCodes.AN2500.value,
                    "appErrorMessage" to "$dropFrames dropped frames since the last playback event $eventCaseId",
                    "appErrorExtras" to mapOf(
                        "droppedFrames" to dropFrames.toString()
                    ),
                    "opSuccess" to false
                ))
            }
        }
    }

    /**
     * Returns true only when SET_VALUE names one of the commands below and it was applied. An
     * absent or unknown value returns false, and processEvent then uses that value as the event
     * type.
     */
    private fun processedSetEvent(eventCaseId: String, data: Map<String, Any?>, options: Map<EventOptions, Any?>?): Boolean {
        val helixData = ServiceLocator.instance().getQuantum().getRequirements()
        when (options?.get(SET_VALUE)) {
            "pageViewInit" -> {
                model.state.view = model.state.view ?: View()
                val params = data.toMutableMap()
                if (helixData.eventCases[eventCaseId] != null) {
                    helixProcessor.addValidData(helixData.eventCases.getValue(eventCaseId), params)
                }
                // Registers the page without a render status. Later pageView* commands move it to
                // PARTIAL, COMPLETE or NO_RENDER.
                pageViewManager.addPage(eventCaseId, params, model.state.view!!, options)
            }
            "pageViewPartiallyRendered" -> {
                pageViewManager.updateStatus(eventCaseId, RenderStatus.PARTIAL, data, options)
            }
            "pageViewCompleted" -> {
                pageViewManager.updateStatus(eventCaseId, RenderStatus.COMPLETE, data, options)
            }
            "pageViewCancel" -> {
                pageViewManager.updateStatus(eventCaseId, RenderStatus.NO_RENDER, data, options)
            }
            "setLinkedDeviceId" -> {
                // Nothing is set when visit.device is null, because every step is a safe call.
                if (model.visit.device?.linkedDevice == null) model.visit.device?.linkedDevice = LinkedDevice()
                model.visit.device?.linkedDevice?.id = data["deviceLinkedId"] as String?
            }
            "applicationCrash" -> {
                // The crash message is built now, with the current time, and stored under
                // crashPointKey instead of being sent. processCrashPoint uploads it at the next
                // construction.
                val packageMessage = ApplicationCrashHandler(data, mapOf(EventOptions.TIMESTAMP to time.currentTimeMillis()))
                    .buildMessage(model.state, model.visit, model.flowModel)
                // Domain and customer use the packer's "video" and "Charter" fallbacks when a
                // setting is null.
                val bulk = Bulk(settings.venonaDomain ?: "video", settings.venonaCustomer ?: "Charter", model.visit, listOf(packageMessage))
                localStorage.putString("crashPointKey", gson.toJson(bulk))
            }
            "setFeatureStop" -> {
                model.flowModel.reset()
            }
            "setInFocus" -> {
                // A false value stops setupVisitExpirationTimer from restarting the visit timer.
                model.visit.inFocus = data["inFocus"] as Boolean?
            }
            else -> return false
        }
        return true
    }


    val visitId: String?
        get() = model.visit.visitId

    fun getPlayerSessionId(): String? = model.state.playback?.playerSessionId

    val applicationType: String?
        get() = model.visit.applicationDetails?.applicationType

    val applicationName: String?
        get() = model.visit.applicationDetails?.applicationName

    /**
     * Builds the final parameter map and options, applies Helix data and rules, then hands the
     * event to triggerState. Unknown or blocked events never reach the state machine.
     */
    private fun processEvent(eventCaseId: String, data: Map<String, Any?>, options: Map<EventOptions, Any?>? = null, eventTime: Long = time.currentTimeMillis()) {
        if (!isEnabled()) return
        Logger.d(TAG, "track $eventCaseId:\t${data - "accountOauthToken"}")
        val helixData = ServiceLocator.instance().getQuantum().getRequirements()

        val params = data.toMutableMap()
        // eventCaseId, and the Helix eventType when known, are added so downstream handlers see
        // them alongside the caller's data.
        params["eventCaseId"] = eventCaseId
        helixData.eventCases[eventCaseId]?.also {
            it.eventType?.also { eventType ->
                params["eventType"] = eventType
            }
        }

        // Values from the caller win. A missing TIMESTAMP takes eventTime, and a missing REALTIME
        // takes the current realtime.
        val eventOptions = (options ?: mutableMapOf<EventOptions, Any>()).toMutableMap().also {
            if (!it.containsKey(EventOptions.TIMESTAMP)) it[EventOptions.TIMESTAMP] = eventTime
            if (!it.containsKey(EventOptions.REALTIME)) it[EventOptions.REALTIME] = time.realTimeMillis()
        }

        helixData.eventCases[eventCaseId]?.also {
            helixProcessor.addValidData(it, params)
            // Validation runs only in DEV and only for event cases present in the requirements.
            if (environment == Environment.DEV) HelixValidator(helixData).validate(eventCaseId, params)
        }

        // With SET_VALUE, its string becomes the event type, or null if the value is null.
        // Otherwise the Helix type is used, e.g. a case mapped to pageView yields "pageView".
        val eventType = if (options != null && options.containsKey(SET_VALUE)) options[SET_VALUE]?.toString() else helixData.eventCases[eventCaseId]?.eventType
        // A case missing from the requirements produces an AN1001 error sent straight to
        // triggerState, bypassing rules. A case that exists but has no type is only logged.
        if (eventType == null && (options == null || !options.containsKey(SET_VALUE))) {
            if (helixData.eventCases[eventCaseId] == null) {
                Logger.e(TAG, "[$eventCaseId] not found in helix version ${helixData.requirementsVersion}")
                triggerState("error", mapOf(
                    "appErrorCode" to ErrorCodes.AN1001.value,
                    "appErrorType" to "analytics",
                    "appErrorMessage" to "Invalid EID: $eventCaseId",
                    "msgTriggeredBy" to "analytics",
                    "eventCaseId" to "error",
                    "appErrorExtras" to mapOf(
                        "eventCaseId" to eventCaseId
                    )

                ), mapOf(EventOptions.TIMESTAMP to System.currentTimeMillis()))
            } else {
                Logger.e(TAG, "Could not find event type for $eventCaseId")
            }
        } else {
            try {
                // Rules run only for plain events, whose case is known at this point. A
                // BlockException drops the event with a warning, and any other exception drops it
                // with an error log.
                if (options == null || !options.containsKey(SET_VALUE)) {
                    helixProcessor.runRules(helixData.eventCases[eventCaseId]!!, params)
                }
                if (eventType != null) {
                    triggerState(eventType, params, eventOptions)
                }
            } catch (blockException: BlockException) {
                Logger.w(TAG, "BLOCK rule blocked $eventCaseId")
            } catch (e: Exception) {
                Logger.e(TAG, e.message.toString(), e)
            }
        }
    }

    private fun getTime() = ServiceLocator.instance().getQuantum().getHelixConfig().configCheckHeartbeatSeconds()

    /**
     * The state machine may call the callback for each message it produces. Each one clears
     * authorization on logout, is packed and restarts the flush timer. The visit expiration timer
     * is reset even when no message is produced.
     */
    internal fun triggerState(eventType: String, data: Map<String, Any?>, options: Map<EventOptions, Any?>?) {
        if (!isEnabled()) return
        stateMachine.handleState(eventType, data.toMutableMap(), options, model) {
            processAfterEvent(it)
            packer.addMessage(it, model)
            scheduleFlushTimer()
        }
        setupVisitExpirationTimer()
    }

    private fun processAfterEvent(message: Package) {
        // Bulks packed after a logout message carry no authorization.
        if (message.message.name == "logout") {
            authorization = null
        }
    }

    // PageView manager callback
    override fun onTrackPageView(eventCaseId: String, data: Map<String, Any?>, options: Map<EventOptions, Any?>?) {
        // Goes to processEvent rather than track, so page views finished by the manager skip rate
        // limiting.
        processEvent(eventCaseId, data, options)
    }

    /**
     * Every message cancels and recreates the timer, so packing starts venonaFlushTimeout
     * milliseconds after the last message and then repeats at that interval. With 5000 ms and
     * messages at 0 and 3000, the first pack runs at 8000.
     */
    private fun scheduleFlushTimer() {
        flushTimer?.cancel()
        flushTimer = Timer()

        flushTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                packer.pack(model)
            }
        }, settings.venonaFlushTimeout.toLong(), settings.venonaFlushTimeout.toLong())
    }

    private fun setupVisitExpirationTimer() {
        // Only an explicit false skips the reset. A null or true inFocus restarts the timer.
        if (model.visit.inFocus == false) return
        visitExpirationTimer?.cancel()

        // The setting is in seconds, e.g. 1800 becomes 1800000 ms.
        val expirationTimeoutMillis = SECONDS.toMillis(settings.venonaIntervalToResetSession.toLong())

        visitExpirationTimer = Timer("visitExpirationTimer")

        visitExpirationTimer?.schedule(object : TimerTask() {
            override fun run() {

                // The configured id wins. Otherwise it is chosen by appName, with "startSession"
                // for any other name.
                val startSessionEventCaseId = settings.startSessionEventCaseId ?: when(appName) {
                    "OneApp" -> "Android_startSession"
                    "RegionalSportsNetwork" -> "RegionalSportsNetwork_android_startSession"
                    "TechMobile" -> "TechMobile_startSession"
                    "SpectrumLocal" -> "SpectrumLocal_Android_startSession"
                    else -> "startSession"
                }
                // Goes through track, so it obeys the enabled check and rate limit. Processing it
                // resets this timer again.
                track(startSessionEventCaseId, emptyMap())
            }
        }, expirationTimeoutMillis)
    }

    private fun setUpSubscribers() {
        // Each bulk is mirrored to postSubject when enabled, then wrapped in a task carrying the
        // authorization current at emission time.
        val packerSubscriber = packer.getObservable().subscribe {
            if (environment == Environment.DEV && settings.venonaDevelopMode) {
                postSubject.onNext(it)
            }
            submit(CollectorTask(collectorService,
                it,
                localStorage,
                settings.venonaEndPoint,
                network,
                retryTasks,
                authorization))
        }

        // Stored bulks are loaded once, at construction.
        val pockets = localStorage.loadAllBulks()
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)

        val localStorageSubscriber = pockets.subscribe({ list ->
            Logger.d(TAG, "Loaded ${list.size} from storage")
            list.forEachIndexed { index, bulkEntity ->

                // Entries older than two days are dropped instead of resent
                val cal = Calendar.getInstance()
                cal.add(Calendar.DAY_OF_MONTH, -2)
                if (bulkEntity.date < cal.time) {
                    localStorage.deleteBulk(bulkEntity.id).subscribe(
                        {
                            Logger.w(TAG, "deleted old entry ${bulkEntity.id} : ${format.format(bulkEntity.date)}")
                        },
                        { Logger.e(TAG, "failed to delete ${bulkEntity.id}", it) })
                } else {
                    // Resent bulks use the token stored in their own visit account, not the
                    // current authorization.
                    val task = CollectorTask(collectorService, bulkEntity.bulk, localStorage, settings.venonaEndPoint, network, retryTasks, bulkEntity.bulk.visit.account?.oauthToken)
                    // Starts are staggered by 100 ms per list position, e.g. index 3 starts at 300
                    // ms. Dropped old entries still take positions, which leaves gaps.
                    collectorTasks.schedule(task, index * 100L, MILLISECONDS)
                }
            }
        }, { e ->
            Logger.e(TAG, "could not get bulks from local storage", e)
            // Unreadable stored JSON wipes every stored bulk on the io scheduler. Errors from the
            // wipe are ignored.
            if (e is JsonSyntaxException) {
                Logger.w(TAG, "Deleting all entries due to JsonSyntaxException")
                localStorage.deleteAllBulks()
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .subscribe()
            }
        })

        // Each playback emission becomes a playbackHeartbeat state. Both times are taken at
        // emission, before queueing on the executor. It skips track, so no rate limit applies.
        val statePlaybackSubscriber = model.playback.publishSubject.subscribe {
            val now = time.currentTimeMillis()
            val realTime = time.realTimeMillis()
            executor.execute {
                triggerState(
                    "playbackHeartbeat",
                    mutableMapOf("eventCaseId" to "playbackHeartbeat"),
                    mapOf(EventOptions.TIMESTAMP to now, EventOptions.REALTIME to realTime)
                )
            }
        }

        val statefulLifecycleSubscriber = lifecycle.lifecycleObservable.subscribe { appEvent ->
            Logger.v(TAG, appEvent.toString())
            when (appEvent) {
                // Foregrounding restarts the Helix refresh. Backgrounding stops the playback
                // heartbeat, the visit timer and the Helix refresh; the visit timer returns only
                // with the next triggerState.
                AppLifecycle.AppEvent.FOREGROUNDED -> {
                    subscribeHelixHeartbeat()
                }
                AppLifecycle.AppEvent.BACKGROUNDED -> {
                    model.playback.stopHeartbeatTimer()
                    visitExpirationTimer?.cancel()
                    visitExpirationTimer = null
                    if (helixHertbeatDisposable?.isDisposed == false) {
                        helixHertbeatDisposable?.dispose()
                        helixHertbeatDisposable = null
                    }
                }
            }
        }

        // Connectivity changes then arrive in onStateChange and drain retryTasks.
        network.addConnectivityListener(this)

        // The first refresh starts here whatever the lifecycle state is, delayed by the current
        // heartbeat seconds.
        subscribeHelixHeartbeat()

        disposables.addAll(packerSubscriber, localStorageSubscriber, statePlaybackSubscriber, statefulLifecycleSubscriber)
    }

    /**
     * Disposing any active subscription first keeps at most one refresh loop running. Its first
     * refresh waits configCheckHeartbeatSeconds, read at this call.
     */
    private fun subscribeHelixHeartbeat() {
        if (helixHertbeatDisposable?.isDisposed == false) {
            helixHertbeatDisposable?.dispose()
            helixHertbeatDisposable = null
        }
        helixHertbeatDisposable = helixHeartbeat
            .delaySubscription(ServiceLocator.instance().getQuantum().getHelixConfig().configCheckHeartbeatSeconds(), SECONDS)
            .subscribe()

        helixHertbeatDisposable?.also { disposables.addAll(it) }
    }

    /**
     * Last reported internet state. It starts false, so the first report with internet drains any
     * tasks queued before it.
     */
    private var isNetworkConnected = false

    override fun onStateChange(state: ConnectivityProvider.NetworkState) {
        // Acts only on a change, so repeated identical reports do nothing.
        if (isNetworkConnected != state.hasInternet()) {
            isNetworkConnected = state.hasInternet()
            Logger.d(TAG, "onNetworkStateChange: connected $isNetworkConnected")
            if (isNetworkConnected) {
                // Holding the set's lock while draining makes concurrent adds from submit or
                // CollectorTask wait until every queued task has been handed to the pool.
                synchronized(retryTasks) {
                    val iterator = retryTasks.iterator()
                    while (iterator.hasNext()) {
                        collectorTasks.submit(iterator.next())
                        iterator.remove()
                    }
                }
            }
        }
    }

    private fun submit(collectorTask: CollectorTask) {
        // Decides with network.isConnected at this moment, not with the cached isNetworkConnected
        // flag.
        if (network.isConnected()) {
            collectorTasks.submit(collectorTask)
        } else {
            retryTasks.add(collectorTask)
        }
    }

    /**
     * Creates visit analytics if missing and records the requirements source, response time and
     * version, which falls back to "1.0". It also copies the heartbeat interval into playback.
     */
    private fun setupInitialModelData() {
        val helixData = ServiceLocator.instance().getQuantum().getRequirements()
        if (model.visit.analytics == null) {
            model.visit.analytics = Analytics()
        }
        val analytics = model.visit.analytics
        analytics?.also {
            it.requirementsSource = helixData.requirementsSource?.value
            it.requirementsResponseTimeMs = helixData.requiremnetsCloudElapsedMs.toInt()
            it.requirementsVersion = helixData.requirementsVersion ?: "1.0"
            it.libraryVersion = "1.6.0.1"
        }
        model.playback.heartBeatInterval = settings.venonaHeartBeat.toLong()
    }

    /**
     * A saved crash bulk is stored in the bulk database and submitted at once. The key is removed
     * only when parsing gave a non-null bulk.
     */
    private fun processCrashPoint() {
        val crashPoint = localStorage.getString("crashPointKey")
        if (crashPoint != null) {
            val bulk = gson.fromJson(crashPoint, Bulk::class.java)
            if (bulk != null) {
                localStorage.saveBulk(BulkEntity(bulk.getBulkId(), bulk))
                    .doOnError { e -> Logger.e(TAG, "failed to save crash data to db", e) }
                    .onErrorComplete()
                    .subscribe()

                collectorTasks.submit(CollectorTask(collectorService,
                    bulk,
                    localStorage,
                    settings.venonaEndPoint,
                    network,
                    retryTasks,
                    bulk.visit.account?.oauthToken))
                localStorage.removeKey("crashPointKey")
            }
        }
    }

    private fun parseExtensions() {
        val helixData = ServiceLocator.instance().getQuantum().getRequirements()
        // Rules come from the requirements current at call time. This runs at init and after each
        // refresh that brings event types.
        helixProcessor.parseExtensions(helixData.rules)
    }

    /**
     * Both the remote Helix config and local settings must allow analytics. The check repeats in
     * processEvent and triggerState, so queued work is dropped if analytics was disabled
     * meanwhile.
     */
    private fun isEnabled(): Boolean {
        return ServiceLocator.instance().getQuantum().getHelixConfig().enableAnalytics() && settings.venonaEnabled
    }

    companion object {
        private const val TAG = "AnalyticsCore"
    }
}
