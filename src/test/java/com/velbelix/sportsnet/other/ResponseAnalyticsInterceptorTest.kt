package com.velbelix.sportsnet.other

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.velbelix.sportsnet.AppRun
import com.velbelix.sportsnet.MainApplication
import com.velbelix.sportsnet.analytics.QuantumAnalytics
import com.velbelix.sportsnet.network.ScheduleRepository
import com.velbelix.stubserver.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's API calls, through MainApplication's Koin modules, reach the Quantum collector as apiCall messages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class, instrumentedPackages = ["com.velbelix.sportsnet.other.sandbox"]) // a sandbox of its own: Quantum starts once per class loader
class ResponseAnalyticsInterceptorTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            AppRun.startServers()
        }

        @AfterClass
        @JvmStatic
        fun stopServers() = StubServers.stop()
    }

    @After
    fun tearDown() = stopKoin()

    @Suppress("UNCHECKED_CAST")
    private fun Any?.at(vararg keys: String): Any? = keys.fold(this) { e, k -> (e as? Map<String, Any?>)?.get(k) }

    @Test
    fun scheduleCallIsReportedToQuantum() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val cm = app.getSystemService(ConnectivityManager::class.java)!! // a network with internet, else Quantum keeps its messages offline
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        QuantumAnalytics.reportInstanceId(app, "instance-1") // as MainActivity does once Firebase gives the id
        val programs = runBlocking { app.getKoin().get<ScheduleRepository>().getFeaturedSchedule() }
        assertNotNull(programs)

        // This is a lambda, not a value, so each poll re-reads every bulk posted so far and keeps
        // only the messages named apiCall.
        val apiCalls = { StubServers.quantum.bulks.flatMap { it["messages"] as List<*> }.filter { it.at("message", "name") == "apiCall" } }
        assertTrue("no apiCall posted", AppRun.runUntil(30_000) { apiCalls().isNotEmpty() })
        // single() fails if the schedule call was reported twice, or if any other apiCall reached
        // the collector.
        val call = apiCalls().single()
        assertEquals("All_Generic_API_Call_Success", call.at("message", "eventCaseId"))
        val api = call.at("application", "api")
        assertEquals("content.newsfeed.example", api.at("host"))
        assertEquals("GET", api.at("httpVerb"))
        assertEquals("/v1/epgs/featured-schedule/77376/", api.at("path"))
        // The code is compared with the string "200", so the collector receives it as text, not as
        // a number.
        assertEquals("200", api.at("responseCode"))
        // Only a lower bound is checked because the duration varies from run to run. Casting to
        // Number accepts whichever numeric type the JSON parsing produced.
        assertTrue((api.at("responseTimeMs") as Number).toInt() >= 0)
    }
}
