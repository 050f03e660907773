package com.velbelix.lib.media.player

import com.velbelix.lib.auth.AuthStateInteractor
import com.velbelix.lib.auth.adobe.AdobeAuthManager
import com.velbelix.lib.auth.adobe.AdobeAuthManagerDeps
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.crypto.CryptoUtil
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.data.SessionJson
import com.velbelix.sportsnet.data.SessionState
import com.velbelix.sportsnet.data.StreamException
import com.velbelix.sportsnet.network.ModemStatusRepository
import com.velbelix.sportsnet.network.interfaces.ModemStatusApi
import com.velbelix.sportsnet.network.interfaces.SessionApi
import com.velbelix.sportsnet.data.ModemStatusResponse
import java.io.IOException
import com.velbelix.stubserver.ConcurrencyApi
import com.velbelix.stubserver.StubData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancel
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.app.Application
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

/** Concurrency sessions against the stand-in's concurrency API on a local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdobeSessionManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val server = MockWebServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
        server.shutdown()
    }

    @Test
    fun sessionStartsValidatesOnHeartbeatReportsViolationAndEnds() = runBlocking {
        // Sessions last 7 s, so the heartbeat validates every 2 s.
        folder.newFile("concurrency.json").writeText(
            """{"clientIds":["YOUR_CLIENT_ID"],"maxSessionsPerHousehold":2,"sessionSeconds":7,
               "policyName":"household","ruleName":"max-streams","message":"Too many streams"}"""
        )
        val api = ConcurrencyApi(StubData(folder.root))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = api.answer(request)
        }
        val sessionApi = Retrofit.Builder().baseUrl(server.url("/v2/sessions/")).build().create(SessionApi::class.java)
        val context = RuntimeEnvironment.getApplication()
        val provider = ProviderJson("Spectrum", "app", "Spectrum", "true", "false", "https://channelapp.example/logo")
        // Its start-up check runs on the main looper, which this test leaves paused.
        val auth = AuthStateInteractor(
            CoroutineScope(SupervisorJob() + Dispatchers.Main),
            AdobeAuthManager(context, CompletableDeferred(CryptoUtil.getInstance(context)),
                AdobeAuthManagerDeps({ emptyList() }, { emptyList() }, { listOf(provider) })),
            ModemStatusRepository(object : ModemStatusApi {
                override suspend fun getSpectrumModemStatus(): ModemStatusResponse = throw IOException("no modem")
            })
        )
        fun manager() = AdobeSessionManager(sessionApi, auth, { object : AppState {
            override fun getDefaultContextData() = hashMapOf<String, String>()
        } }, concurrencyEnforced = true).apply {
            lastSelectedProviderResult = provider
            userSessionIdResult = "hh-100234"
        }
        val stream = SessionJson("https://localhost/live.mpd", "jwt", false, true, "content")

        val first = manager()
        val second = manager()
        // The heartbeat runs in the caller's job, so the session is started in a job of its own.
        suspend fun start(manager: AdobeSessionManager) = CompletableDeferred<SessionState>().also {
            scope.launch { it.complete(manager.startSession("token", stream)) }
        }.await() as SessionState.Valid
        val firstState = start(first)
        val secondState = start(second)
        assertEquals(setOf(firstState.concurrencySessionId, secondState.concurrencySessionId), api.sessions.keys)

        // The household limit drops to one: the newer session learns it on its next heartbeat.
        api.householdLimit = 1
        val ended = withTimeout(10_000) {
            val states = second.sessionStateBroadcastChannel.openSubscription()
            var state = states.receive()
            while (state !is SessionState.Invalid) state = states.receive()
            state
        }
        assertTrue(ended.reason is StreamException.ConcurrencyViolationException)
        assertEquals("Too many streams (1)", ended.reason?.message)
        // The first session kept validating and is still open; stopping it deletes it on the server.
        val validations = server.requestCount
        Thread.sleep(2_500)
        assertTrue(server.requestCount > validations)
        assertEquals(setOf(firstState.concurrencySessionId), api.sessions.keys)
        first.stopSession()
        assertTrue(api.sessions.isEmpty())
    }
}
