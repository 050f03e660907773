/*
 * Tests the two repositories that RepoModule wires from Koin against a local server. The
 * live-stream repository only gets a session when the server accepts the zip code; a 403 becomes
 * an OutOfZipException. The modem repository reports in-home only for an on-plant residential
 * account. Each test starts Koin itself, and tearDown stops Koin and the server.
 */
package com.velbelix.sportsnet.network

import com.velbelix.sportsnet.data.StreamException
import com.velbelix.sportsnet.di.startAppKoin
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // MainApplication would start Koin of its own
class RepoModuleTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        stopKoin()
        server.shutdown()
    }

    @Test
    fun liveStreamSessionOnlyForZipInArea() = runBlocking {
        // Accepts only zip 90012. The token and household id are echoed back in the response, so
        // the assertions show they were sent as query parameters.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl
                // Any other zip code gets a 403 and an empty body.
                return if (url.queryParameter("zipCode") == "90012") MockResponse().setBody(
                    """{"stream_url":"${server.url("/live.mpd")}","jwtToken":"jwt-${url.queryParameter("token")}",""" +
                        """"dai":false,"drm":true,"drmContentId":"c-${url.queryParameter("householdId")}"}"""
                ) else MockResponse().setResponseCode(403)
            }
        })
        val repository = startAppKoin(server).get<LiveStreamRepository>()

        // The arguments are the token, the household id and the zip code.
        val session = repository.validateZipGetLiveStream("tok", "hh1", "90012")
        assertEquals("jwt-tok", session.jwtToken)
        assertEquals("c-hh1", session.drmContentId)
        // takeRequest returns the first recorded request, here the accepted call.
        assertTrue(server.takeRequest().path.startsWith("/api/public/adp/v3/streams/"))
        // A 403 answer must throw OutOfZipException; any other result, or no exception, fails the
        // test.
        try {
            repository.validateZipGetLiveStream("tok", "hh1", "10001")
            fail()
        } catch (e: StreamException.OutOfZipException) {
            // The exception carries the zip code that was asked for.
            assertEquals("10001", e.zipCode)
        }
    }

    @Test
    fun inHomeNeedsOnPlantResidential() = runBlocking {
        // Enqueued responses are served in order, one per call: the first call sees RESIDENTIAL
        // and the second sees BUSINESS.
        server.enqueue(MockResponse().setBody("""{"WrappedResponse":{"IsOnPlant":true,"AccountType":"RESIDENTIAL"}}"""))
        server.enqueue(MockResponse().setBody("""{"WrappedResponse":{"IsOnPlant":true,"AccountType":"BUSINESS"}}"""))
        val repository = startAppKoin(server).get<ModemStatusRepository>()

        assertTrue(repository.isUserOnSpectrumModem())
        // On-plant alone is not enough: a BUSINESS account gives false.
        assertFalse(repository.isUserOnSpectrumModem())
        // The first request's path is exactly /v1/on-plant, with no query string.
        assertEquals("/v1/on-plant", server.takeRequest().path)
    }
}
