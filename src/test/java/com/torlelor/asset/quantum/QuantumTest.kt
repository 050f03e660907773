/*
 * Drives the Quantum analytics client through its public calls against a local MockWebServer and
 * checks the JSON bulks it POSTs there. Every request is parsed into one Posted per message, and
 * `await` hands back the first message that a matcher such as `named` or `code` accepts. The tests
 * run in name order and share one server, one initialised Quantum and the `seen` buffer, because
 * `start` initialises only once per class loader. `z_` disposes Quantum, so it has to run last.
 */
package com.torlelor.asset.quantum

import android.net.NetworkCapabilities
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torlelor.asset.quantum.core.AnalyticsCore
import com.torlelor.asset.quantum.core.model.settings.Settings
import com.torlelor.asset.quantum.os.Storage
import com.torlelor.asset.quantum.os.connection.ConnectivityProvider.NetworkState
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.app.Application
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

/** Quantum as the app drives it, against a local collector. Quantum starts once per process. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.torlelor.asset.quantum.sandbox"]) // a sandbox of its own: Quantum starts once per class loader
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class QuantumTest {
    /**
     * Keeps one message together with its request and its whole bulk, so a test can check headers,
     * bulk-level visit fields and message fields from the same post.
     */
    class Posted(val request: RecordedRequest, val bulk: JsonObject, val message: JsonObject)

    /**
     * Held in the companion because JUnit builds a new instance for each test, while the server,
     * the settings and the buffer have to outlive it.
     */
    companion object {
        val server = MockWebServer()
        /**
         * Small flush, heartbeat and render-timeout values, so that posts, heartbeats and page
         * timeouts arrive inside await's 10-second window.
         */
        val settings = Settings(venonaFlushTimeout = 200, venonaHeartBeat = 400, venonaIntervalToPageRenderTimeout = 1)
        /**
         * Holds messages that were parsed but not yet matched. A message that one await returns is
         * removed, and leftovers from earlier tests stay here and are checked first.
         */
        var seen = mutableListOf<Posted>()
    }

    /**
     * This is a getter, so every use reads the service of the current application.
     */
    private val cm get() = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
    /**
     * Builds fresh capabilities that report INTERNET each time it is read.
     */
    private val internet get() = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }

    @Before
    fun start() {
        // Runs before every test, because g_ switches the network off and back on.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        // The initialized flag lasts across tests in this class loader, so every test after the
        // first reuses the running session.
        if (Quantum.initialized.get()) return
        // Answers every request with a default MockResponse (status 200), so the collector accepts
        // each bulk.
        server.setDispatcher(object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse() })
        server.start()
        // The endpoint has to be on the settings before startSession receives them.
        settings.venonaEndPoint = server.url("/api/collector").toString()
        val context = RuntimeEnvironment.getApplication()
        Quantum.init(context, mapOf("appName" to "RegionalSportsNetwork", "appVersion" to "4.0.16", "appEnvName" to "prod",
            "customer" to "Charter", "domain" to "video", "deviceUuid" to "id-1", "requirementsVersion" to "1.214"))
        Quantum.startSession(settings)
    }

    /** Takes POSTed bulks until a message matches (messages seen before are looked at first). */
    private fun await(seconds: Long = 10, match: (JsonObject) -> Boolean): Posted {
        // A match left over from an earlier bulk returns straight away, without waiting on the
        // server.
        seen.firstOrNull { match(it.message) }?.let { seen.remove(it); return it }
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // takeRequest returns null after 200 ms with nothing posted, so the loop keeps polling
            // in short slices until the deadline.
            val request = server.takeRequest(200, TimeUnit.MILLISECONDS) ?: continue
            val bulk = JsonParser.parseString(request.body.readUtf8()).asJsonObject
            // Buffers every message of the bulk, not only the matching one, so later awaits can
            // still find the rest.
            bulk["messages"].asJsonArray.forEach { seen.add(Posted(request, bulk, it.asJsonObject)) }
            seen.firstOrNull { match(it.message) }?.let { seen.remove(it); return it }
        }
        throw AssertionError("no matching message posted")
    }

    /**
     * Follows a dotted path key by key. For example, "message.name" on {"message":{"name":"x"}}
     * gives "x", while a missing key, a non-object step or a JSON null gives null.
     */
    private fun JsonObject.str(path: String): String? = path.split(".").fold(this as com.google.gson.JsonElement?) { e, k ->
        (e as? JsonObject)?.get(k) }?.takeIf { !it.isJsonNull }?.asString

    /**
     * Matches on message.name and, only when caseId is given, on message.eventCaseId as well.
     */
    private fun named(name: String, caseId: String? = null) = { m: JsonObject ->
        m.str("message.name") == name && (caseId == null || m.str("message.eventCaseId") == caseId) }

    private fun code(code: String) = { m: JsonObject -> m.str("application.error.errorCode") == code }

    /**
     * Reads Quantum's private `core` field through reflection, so tests can reach its network
     * handling and retry queue.
     */
    private fun core() = Quantum::class.java.getDeclaredField("core").apply { isAccessible = true }.get(Quantum) as AnalyticsCore

    @Test
    fun a_sessionAndTrackArePostedWithOauthHeader() {
        // The startSession message posted by start's init is the first one this test waits for.
        val start = await(match = named("startSession"))
        assertEquals("RegionalSportsNetwork", start.bulk.str("visit.applicationDetails.applicationName"))
        assertEquals("Charter", start.bulk["customer"].asString)
        assertEquals("/api/collector", start.request.path)
        // The token from this config event shows up on the next apiCall as an OAuth Authorization
        // header. That message must also share the visit id and carry a higher sequence number.
        Quantum.track("RegionalSportsNetwork_userConfigSet_guid_tvProvider", mapOf("accountGUID" to "g1", "tvProvider" to "p1", "accountOauthToken" to "tok"))
        Quantum.track("All_Generic_API_Call_Success", mapOf("appApiHost" to "h", "appApiResponseCode" to "200", "opSuccess" to true))
        val api = await(match = named("apiCall", "All_Generic_API_Call_Success"))
        assertEquals("OAuth oauth_token=\"tok\"", api.request.getHeader("Authorization"))
        assertEquals("h", api.message.str("application.api.host"))
        assertEquals(start.bulk.str("visit.visitId"), api.bulk.str("visit.visitId"))
        assertTrue(api.message.str("message.sequenceNumber")!!.toInt() > start.message.str("message.sequenceNumber")!!.toInt())
    }

    @Test
    fun b_unknownEventCaseGivesAn1001() {
        // An event name with no known case does not throw; it posts an error message with code
        // AN-1001.
        Quantum.track("RegionalSportsNetwork_noSuchEvent", mapOf("x" to 1))
        val error = await(match = code("AN-1001"))
        assertEquals("AN-1001", error.message.str("application.error.errorCode"))
    }

    @Test
    fun c_pageViewThatNeverCompletesTimesOut() {
        // The page view is never completed, so with the short render timeout it is posted with the
        // status "timeout".
        Quantum.pageViewInit("RegionalSportsNetwork_pageView_schedule", mapOf("currPageAppSection" to "schedule"))
        val page = await(match = named("pageView"))
        assertEquals("timeout", page.message.str("state.view.currentPage.renderDetails.viewRenderedStatus"))
        assertEquals("schedule", page.message.str("state.view.currentPage.pageName"))
    }

    @Test
    fun d_playbackSendsHeartbeats() {
        // A heartbeat is expected only after playback has been selected and started. Stopping it
        // closes the playback this test began.
        Quantum.track("RegionalSportsNetwork_playbackSelect_clipVod", mapOf("ctntStrmingFormat" to "dash"))
        Quantum.track("RegionalSportsNetwork_playbackStart_clipVOD", mapOf("plbkBtRtCurrBtRtBps" to 1000))
        await(match = named("playbackStart"))
        val beat = await(match = named("playbackHeartbeat"))
        assertEquals("playing", beat.message.str("state.name"))
        Quantum.track("RegionalSportsNetwork_playbackStop_clipVOD", mapOf("msgTriggeredBy" to "user"))
        await(match = named("playbackStop"))
    }

    @Test
    fun e_invalidTransitionGivesItsError() {
        // Unpausing with no playback under way is an invalid transition. Its clientErrorCode pairs
        // the current state with the event.
        Quantum.track("RegionalSportsNetwork_playbackUnpause_linear", mapOf("msgTriggeredBy" to "user"))
        val error = await(match = code("AN-2500"))
        assertEquals("AN-2500", error.message.str("application.error.errorCode"))
        assertEquals("initiating:playbackUnpause", error.message.str("application.error.clientErrorCode"))
    }

    @Test
    fun f_rateLimitDropsEventsAndReportsAn2004() {
        // With one event per second allowed, only the first of the three calls (host r0) is
        // posted, and the dropped ones are reported as AN-2004. The limit goes back to 0 as soon
        // as the error arrives, before the assertions.
        Quantum.settings.venonaMaxEventsSecond = 1
        repeat(3) { Quantum.track("All_Generic_API_Call_Failure", mapOf("appApiHost" to "r$it", "appApiResponseCode" to "500")) }
        val error = await(match = code("AN-2004"))
        Quantum.settings.venonaMaxEventsSecond = 0
        assertEquals("AN-2004", error.message.str("application.error.errorCode"))
        assertEquals("r0", await(match = named("apiCall", "All_Generic_API_Call_Failure")).message.str("application.api.host"))
    }

    @Test
    fun f2_setFieldsReachTheNextMessageWithoutOneOfTheirOwn() {
        // These setters post no message of their own. Their values ride in the visit block of the
        // next bulk, and the last line of the test checks that claim.
        Quantum.setReferrerLocation("guide")
        Quantum.setPermissionSettings(mapOf("camera" to "usable"))
        Quantum.track("All_Generic_API_Call_Success", mapOf("appApiHost" to "set", "appApiResponseCode" to "200"))
        // The host is matched too, because apiCall messages from earlier tests may still be
        // waiting in `seen`.
        val api = await(match = { named("apiCall")(it) && it.str("application.api.host") == "set" })
        assertEquals("guide", api.bulk.str("visit.applicationDetails.referrerLocation"))
        assertEquals("usable", api.bulk.str("visit.permissionSettings.camera"))
        assertTrue(seen.none { it.message.str("message.name")!!.startsWith("set") })
    }

    @Test
    fun g_offlineMessagesAreKeptAndSentWhenConnected() {
        // Saves the active network so it can be restored after the offline part.
        val wifi = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        // Tells the core about the lost connection directly, next to the shadow change.
        core().onStateChange(NetworkState.NotConnectedState)
        Quantum.track("All_Generic_API_Call_Success", mapOf("appApiHost" to "offline", "appApiResponseCode" to "200"))
        // The wait gives the flush time to fail. The bulk must then be queued for retry and stored
        // under an id ending in ".apiCall.".
        Thread.sleep(1000)
        assertTrue(core().retryTasks.isNotEmpty())
        val storage = Quantum::class.java.getDeclaredField("storage").apply { isAccessible = true }.get(Quantum) as Storage
        assertTrue(storage.loadAllBulks().blockingGet().any { it.id.endsWith(".apiCall.") && it.bulk.messages[0].application?.api?.host == "offline" })
        shadowOf(cm).setActiveNetworkInfo(wifi)
        // Reporting a connection with internet capability lets the stored bulk reach the server.
        core().onStateChange(NetworkState.ConnectedState.Connected(internet))
        assertEquals("offline", await(match = named("apiCall")).message.str("application.api.host"))
    }

    @Test
    fun h_idleAfterTheVisitIntervalStartsANewVisit() {
        // Runs the process lifecycle through start, stop and start, as when the app goes to the
        // background and comes back.
        val owner = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        owner.handleLifecycleEvent(Lifecycle.Event.ON_START)
        owner.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        owner.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val before = Quantum.getVisitId()
        // Clears the buffer so the startSession from a_ cannot match here.
        seen.clear()
        // With a reset interval of 1, the idle time already exceeds it. The next track therefore
        // opens a new visit, posts startSession and changes getVisitId, after which the interval
        // goes back to 600.
        Quantum.settings.venonaIntervalToResetSession = 1
        Quantum.track("All_Generic_API_Call_Success", mapOf("appApiHost" to "h", "appApiResponseCode" to "200"))
        val start = await(match = named("startSession"))
        Quantum.settings.venonaIntervalToResetSession = 600
        assertNotEquals(before, start.bulk.str("visit.visitId"))
        assertEquals(start.bulk.str("visit.visitId"), Quantum.getVisitId())
    }

    @Test
    fun z_initWithoutRequirementsVersionThrowsToItsCaller() {
        // Disposes Quantum so that init runs as if for the first time. Without
        // requirementsVersion, init throws IllegalArgumentException to its caller.
        Quantum.dispose() // as a process that has not initialised yet
        val data = mapOf("appName" to "RegionalSportsNetwork", "appEnvName" to "prod", "deviceUuid" to "id-1")
        assertThrows(IllegalArgumentException::class.java) { Quantum.init(RuntimeEnvironment.getApplication(), data) }
    }
}
