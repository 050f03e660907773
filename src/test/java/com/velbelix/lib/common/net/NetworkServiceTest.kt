/*
 * Runs NetworkService's HTTP client against Robolectric's ConnectivityManager shadow. The test
 * changes the active network's link properties, capabilities and network info. After each change,
 * a call through httpClient must fail with the matching NetworkException before it reaches the
 * server. Only one response is queued, for canConnectToSpectrum, and requestCount confirms that no
 * later call got through.
 */
package com.velbelix.lib.common.net

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import org.robolectric.RuntimeEnvironment
import com.velbelix.lib.common.AppConfig
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.app.Application
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkServiceTest {

    private val server = MockWebServer()
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var service: NetworkService

    @Before
    fun setUp() {
        server.start()
        connectivityManager = getConnectivityManager(RuntimeEnvironment.getApplication())
        // An AppConfig that overrides nothing, so every setting keeps its default.
        service = NetworkService(object : AppConfig {}, connectivityManager)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Runs synchronously on the test thread, so any exception the client raises reaches
     * assertRaises directly.
     */
    private fun call() = service.httpClient.newCall(Request.Builder().url(server.url("/")).build()).execute()

    /**
     * Fails if the call returns. Only NetworkException is caught, so any other exception ends the
     * test with that error. The reified T allows the exact subtype to be checked.
     */
    private inline fun <reified T : NetworkException> assertRaises() {
        try {
            call().close()
            fail("expected ${T::class.simpleName}")
        } catch (e: NetworkException) {
            assertTrue("got $e", e is T)
        }
    }

    @Test
    fun interceptorsRaiseNoServiceProxyAndVpn() {
        server.enqueue(MockResponse().setBody("ok"))
        // This uses up the only queued response while the network is still direct.
        assertTrue(runBlocking { service.canConnectToSpectrum(server.url("/").toString()) })

        val network = connectivityManager.activeNetwork!!
        shadowOf(connectivityManager).setLinkProperties(network, LinkProperties().apply {
            httpProxy = ProxyInfo.buildDirectProxy("proxy.local", 8080)
        })
        assertTrue(service.isConnectedToProxy)
        assertRaises<NetworkException.ProxyException>()

        // Clearing the proxy first means the next failure can come only from the VPN capability.
        shadowOf(connectivityManager).setLinkProperties(network, LinkProperties())
        shadowOf(connectivityManager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        assertTrue(service.isConnectedToVpn)
        assertRaises<NetworkException.VpnException>()

        // The VPN capability is still set here, yet a missing active network must raise NoService.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        assertRaises<NetworkException.NoService>()
        // Only the first call reached the server.
        assertEquals(1, server.requestCount)
    }
}
