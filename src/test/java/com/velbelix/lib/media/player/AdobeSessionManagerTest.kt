/*
 * Runs AdobeSessionManager and StreamStateInteractor end to end under Robolectric against a
 * MockWebServer. The server's dispatcher sends each request, by its path, to a stub API:
 * concurrency sessions, the modem in-home check, the analytics collector, or the live-stream
 * session. Every test signs in first through signIn, which needs Koin started on the same server.
 * The concurrency test then builds two managers directly, while the other tests go through
 * startLive. Every requested path is recorded in paths, so a test can assert which endpoints were
 * or were not hit, and tearDown undoes the set-up in a fixed order.
 */
package com.velbelix.lib.media.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.adobe.marketing.mobile.MobileCore
import com.torlelor.asset.quantum.Quantum
import com.torlelor.asset.quantum.core.model.settings.Settings
import com.velbelix.lib.auth.AuthStateInteractor
import com.velbelix.lib.auth.adobe.AdobeAuthManager
import com.velbelix.lib.auth.adobe.AdobeAuthManagerDeps
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.crypto.CryptoUtil
import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.lib.media.player.analytics.StreamAnalytics
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.SessionJson
import com.velbelix.sportsnet.data.SessionState
import com.velbelix.sportsnet.data.StreamException
import com.velbelix.sportsnet.data.StreamState
import com.velbelix.sportsnet.di.startAppKoin
import com.velbelix.sportsnet.network.interfaces.SessionApi
import com.velbelix.stubserver.ConcurrencyApi
import com.velbelix.stubserver.LiveApi
import com.velbelix.stubserver.ModemApi
import com.velbelix.stubserver.QuantumApi
import com.velbelix.stubserver.StubData
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Retrofit

/**
 * Live sessions after a sign-in through the AccessEnabler stand-in, against the stand-in's live-stream,
 * in-home, concurrency and collector APIs on a local server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdobeSessionManagerTest {

    /**
     * A fresh directory for each test; the concurrency test writes its own concurrency.json here,
     * so its session length and limit do not come from stubs/data.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val server = MockWebServer()
    /**
     * SupervisorJob keeps one failing child, such as a heartbeat or a state listener, from
     * cancelling the rest. Dispatchers.Default runs them off the runBlocking thread, so a
     * Thread.sleep in a test does not stop them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val context = RuntimeEnvironment.getApplication()
    /**
     * All stub APIs share one StubData, read from stubs/data relative to the working directory of
     * the test run.
     */
    private val data = StubData(File("stubs/data"))
    private val modem = ModemApi(data)
    private val live = LiveApi(data)
    private val quantum = QuantumApi(data)
    /**
     * A var so that a test can swap in a ConcurrencyApi built from other data. The dispatcher
     * reads this field on every request, so the swap applies to all later calls.
     */
    private var concurrency = ConcurrencyApi(data)
    /**
     * A thread-safe list, because MockWebServer calls the dispatcher on its own threads while the
     * test thread reads the list.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * Lazy: Koin is started, wired to this server's URL, only when signIn or startLive first asks
     * for it.
     */
    private val koin by lazy { startAppKoin(server) }
    /**
     * Set by signIn and null until then. A test that never signs in skips the logout in tearDown,
     * and manager() and startLive throw a NullPointerException if called before signIn.
     */
    private var auth: AuthStateInteractor? = null
    /**
     * An AppState whose context data is an empty map, enough for the managers and analytics calls
     * that ask for one.
     */
    private val appState = object : AppState {
        override fun getDefaultContextData() = hashMapOf<String, String>()
    }

    init {
        server.dispatcher = object : Dispatcher() {
            // The path is recorded before routing, so failing requests are listed too. The checks
            // run in order: the concurrency prefix, the on-plant prefix, then the "/collector"
            // suffix. Any other path, for example one under /api/public/, goes to live.session.
            override fun dispatch(request: RecordedRequest) = request.path.also { paths += it }.let { when {
                it.startsWith("/v2/sessions/") -> concurrency.answer(request)
                it.startsWith("/v1/on-plant") -> modem.answer(request)
                it.endsWith("/collector") -> quantum.collect(request)
                else -> live.session(request)
            } }
        }
    }

    @After
    fun tearDown() {
        // Logout runs first, while the server and Koin still exist; join waits for it to end
        // before the scope is cancelled and the server stops.
        runBlocking { auth?.logoutAsync(this)?.join() }
        scope.cancel()
        stopKoin()
        server.shutdown()
    }

    private val sessionApi by lazy {
        // The base URL ends in /v2/sessions/, so SessionApi's relative paths resolve under the
        // prefix that the dispatcher sends to concurrency.
        Retrofit.Builder().baseUrl(server.url("/v2/sessions/")).build().create(SessionApi::class.java)
    }

    /**
     * Each call makes an independent manager over the shared sessionApi and the signed-in auth;
     * this is how the concurrency test gets two sessions in one household.
     */
    private fun manager() = AdobeSessionManager(sessionApi, auth!!, { appState }, concurrencyEnforced = true)

    /** Signs in with Spectrum as the app does (its start-up check, in-home check included, runs first). */
    private suspend fun signIn(scope: CoroutineScope) {
        // Built on the caller's scope, not the field scope, so its work belongs to runBlocking. It
        // is stored in the field so that tearDown can log out.
        val auth = AuthStateInteractor(scope, AdobeAuthManager(context, CompletableDeferred(CryptoUtil.getInstance(context)),
            AdobeAuthManagerDeps(MainConfig::getZipProviders, MainConfig::getFakeZipProviders, MainConfig::getProvidersList)),
            koin.get()).also { auth = it }
        // Opens a new subscription, skips states until test accepts one, and returns that state. A
        // TimeoutCancellationException fails the test after 5 s.
        suspend fun await(test: (AuthState) -> Boolean) = withTimeout(5000) {
            val states = auth.loginStateChannel.openSubscription()
            var state = states.receive()
            while (!test(state)) state = states.receive()
            state
        }
        // The start-up check has to settle on NotLoggedIn before loginAsync is called.
        await { it == AuthState.NotLoggedIn }
        val login = auth.loginAsync(scope)
        // The cast cannot fail, because the predicate only accepts a Pending state with a non-null
        // mvpdList; that same condition makes the !! on the next line hold.
        val pending = await { it is AuthState.Pending && it.mvpdList != null } as AuthState.Pending
        // first throws NoSuchElementException if no provider in the list has that id.
        auth.selectProviderAsync(scope, pending.mvpdList!!.first { it.id == "Spectrum" })
        // The deferred from loginAsync is awaited only after the provider is chosen, and it must
        // report authorized within 5 s.
        assertTrue(withTimeout(5000) { login.await() }.isAuthorized())
    }

    /** Starts the live stream as StreamViewModel does; returns the session manager it made once the stream plays. */
    private suspend fun startLive(onState: (StreamState) -> Unit = {}): Pair<StreamStateInteractor, AdobeSessionManager> {
        // Captures whatever manager the interactor's factory creates, so the test can inspect it
        // once the stream plays.
        var manager: AdobeSessionManager? = null
        // The factory wraps manager() and records its result; manager!! on return fails if the
        // interactor never called it before reaching Playing.
        val interactor = StreamStateInteractor(auth!!, koin.get(), koin.get(), { manager().also { manager = it } }, "")
        // Subscribes before startLiveStream, so every state the start produces reaches this
        // subscription.
        val states = interactor.streamStateBroadcastChannel.openSubscription()
        interactor.startLiveStream(scope)
        // Every state, Playing included, is handed to onState; the wait fails after 10 s if
        // Playing never comes.
        withTimeout(10_000) {
            var state = states.receive().also(onState)
            while (state !is StreamState.Playing) state = states.receive().also(onState)
        }
        return interactor to manager!!
    }

    /**
     * Two sessions open in one household with a limit of 2. Lowering the limit to 1 turns the
     * second session Invalid with a concurrency violation. The first session keeps validating
     * through a pause and resume, and stopping it deletes its server entry.
     */
    @Test
    fun sessionStartsValidatesOnHeartbeatReportsViolationAndEnds() = runBlocking {
        // Sessions last 7 s, so the heartbeat validates every 2 s.
        folder.newFile("concurrency.json").writeText(
            """{"clientIds":["YOUR_CLIENT_ID"],"maxSessionsPerHousehold":2,"sessionSeconds":7,
               "policyName":"household","ruleName":"max-streams","message":"Too many streams"}"""
        )
        // Replacing the field makes the dispatcher send /v2/sessions/ requests to this API. It is
        // kept as api so the test can read its sessions and change householdLimit.
        val api = ConcurrencyApi(StubData(folder.root)).also { concurrency = it }
        signIn(this)
        // The stream both sessions are started for; its values are passed to SessionJson by
        // position.
        val stream = SessionJson("https://localhost/live.mpd", "jwt", false, true, "content")

        val first = manager()
        val second = manager()
        // The heartbeat runs in the caller's job, so the session is started in a job of its own, which
        // listens to the session's states as StreamStateInteractor's does.
        suspend fun start(manager: AdobeSessionManager) = CompletableDeferred<SessionState>().also {
            // Launched on the field scope, so the heartbeat keeps running after start returns;
            // tearDown's scope.cancel ends it.
            scope.launch {
                // A subscriber that only drains states, standing in for the interactor's listener.
                launch { manager.sessionStateBroadcastChannel.openSubscription().consumeEach { } }
                // complete hands the start result back while the launched job stays alive. The
                // cast to Valid below fails the test if startSession returns any other state.
                it.complete(manager.startSession("token", stream))
            }
        }.await() as SessionState.Valid
        val firstState = start(first)
        val secondState = start(second)
        // The key set equals both ids exactly: the two sessions are distinct, and no other session
        // is open on the server.
        assertEquals(setOf(firstState.concurrencySessionId, secondState.concurrencySessionId), api.sessions.keys)
        // Both sessions are recorded under the single household id from the stub data.
        assertEquals(setOf("hh-spectrum-100234"), api.sessions.values.map { it.household }.toSet())

        // The household limit drops to one: the newer session learns it on its next heartbeat.
        api.householdLimit = 1
        // The 10 s timeout covers several heartbeat intervals.
        val ended = withTimeout(10_000) {
            val states = second.sessionStateBroadcastChannel.openSubscription()
            var state = states.receive()
            while (state !is SessionState.Invalid) state = states.receive()
            state
        }
        assertTrue(ended.reason is StreamException.ConcurrencyViolationException)
        // The reason's message is the configured message followed by the limit in parentheses:
        // "Too many streams" with a limit of 1 gives "Too many streams (1)".
        assertEquals("Too many streams (1)", ended.reason?.message)
        // Paused past a heartbeat and resumed, the first session validates again.
        first.pauseSession()
        // 2.5 s is longer than one heartbeat interval; the sleep blocks the runBlocking thread but
        // not heartbeats running on Dispatchers.Default.
        Thread.sleep(2_500)
        first.resumeSession()
        // The first session kept validating and is still open; stopping it deletes it on the server.
        val validations = server.requestCount
        Thread.sleep(2_500)
        assertTrue(server.requestCount > validations)
        // Only the first session's id is left; the second session's entry is gone after its
        // violation.
        assertEquals(setOf(firstState.concurrencySessionId), api.sessions.keys)
        first.stopSession()
        // The entry is gone as soon as stopSession returns, with no wait in between.
        assertTrue(api.sessions.isEmpty())
    }

    /**
     * When the modem check reports in-home, the live stream plays in the ValidAtHome state and no
     * request is ever made to /v2/sessions/.
     */
    @Test
    fun onTheHomeModemTheLiveStreamPlaysWithoutAConcurrencySession() = runBlocking {
        // Set before signIn, because sign-in's start-up check includes the in-home check.
        modem.inHome = true
        signIn(this)

        val (interactor, manager) = startLive()

        // Reads the broadcast channel's current value without subscribing.
        assertTrue(manager.sessionStateBroadcastChannel.value is SessionState.ValidAtHome)
        // paths holds every request since the server started, sign-in's included.
        assertTrue(paths.none { it.startsWith("/v2/sessions/") })
        interactor.stopStream()
    }

    /**
     * Gives the class loader a sandbox of its own, because Quantum can start only once per class
     * loader. The test then starts the analytics stack, plays the live stream with each state
     * forwarded to StreamAnalytics, and expects a media session start log plus three message names
     * at the collector.
     */
    @Test
    @Config(instrumentedPackages = ["com.velbelix.lib.media.player.sandbox"]) // a sandbox of its own: Quantum starts once per class loader
    fun liveStartReportsItsPlaybackEvents() = runBlocking {
        // Gives the active network the INTERNET capability, so connectivity checks in the
        // analytics code see a usable network.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // As MainApplication starts them, with the collector on the local server.
        MobileCore.setApplication(context)
        Quantum.init(context, mapOf("appName" to "RegionalSportsNetwork", "appVersion" to "4.0.16", "appEnvName" to "prod",
            "customer" to "Charter", "domain" to "video", "deviceUuid" to "id-1", "requirementsVersion" to "1.214"))
        // The endpoint ends in /collector, so the dispatcher sends its messages to
        // quantum.collect; the short venonaFlushTimeout gets them sent soon.
        Quantum.startSession(Settings(venonaFlushTimeout = 200).apply { venonaEndPoint = server.url("/collector").toString() })
        signIn(this)

        // StreamViewModel hands each stream state to StreamAnalytics; CampFragment starts the media session on Playing.
        val streamAnalytics = koin.get<StreamAnalytics>()
        val (interactor, _) = startLive { streamAnalytics.onStreamStateUpdated(it) }
        // Starts the media session the way the comment above says the fragment does once Playing
        // is reached, with autoplay off and no current program.
        PlayerAnalytics.Stream.Live.trackSessionStart(appState, autoPlay = false, currentLiveProgram = null)

        // ShadowLog captures the log output, so the session start can be checked by its tag and
        // message prefix.
        assertTrue(ShadowLog.getLogsForTag("AdobeMobileCore").any { it.msg.startsWith("trackAction: mediaSessionStart") })
        val reported = listOf("userConfigSet", "playbackSelect", "playbackStreamUriAcquired") // the sign-in's, the live start's
        // Polls up to 100 times at 100 ms, about 10 s, because the messages reach the collector
        // asynchronously.
        repeat(100) { if (!quantum.messageNames.containsAll(reported)) Thread.sleep(100) }
        // The names received so far are the failure message, so a missing name shows what did
        // arrive.
        assertTrue(quantum.messageNames.toString(), quantum.messageNames.containsAll(reported))
        interactor.stopStream()
    }
}
