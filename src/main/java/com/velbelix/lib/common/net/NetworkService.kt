/*
 * Builds one shared OkHttp client and Moshi instance, and sends every request through connectivity
 * checks. Construction runs getInterceptors to fill the builder, and httpClient is built lazily
 * from that builder on first use. Each request passes optional logging, then a no-network check, a
 * proxy check and a VPN check, in that order. A failed check throws a NetworkException subtype
 * instead of reaching the network.
 */
package com.velbelix.lib.common.net

import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import com.velbelix.lib.common.AppConfig
import com.velbelix.lib.common.DateTimeAdapter
import com.squareup.moshi.Moshi
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

class NetworkService(
    private val appConfig: AppConfig,
    private val connectivityManager: ConnectivityManager
) {

    /**
     * Starts as appConfig.isDebug(), and the setter drops writes unless isDebug() is true at that
     * moment. So when it returns false, the flag stays false and VPN traffic is rejected.
     */
    var devAllowVpnConnection: Boolean = appConfig.isDebug()
        set(value) {
            if (appConfig.isDebug()) field = value
        }

    /**
     * Same write guard as the VPN flag; the proxy interceptor reads it on each request.
     */
    var devAllowProxyConnection: Boolean = appConfig.isDebug()
        set(value) {
            if (appConfig.isDebug()) field = value
        }

    val allowVpnConnection: Boolean
        get() = devAllowVpnConnection

    val allowProxyConnection: Boolean
        get() = devAllowProxyConnection

    val isConnectedToVpn: Boolean
        get() = connectivityManager.isConnectedToVpn

    val isConnectedToProxy: Boolean
        get() = connectivityManager.isConnectedToProxy

    val isNetworkAvailable: Boolean
        get() = connectivityManager.isNetworkAvailable

    /**
     * Checks if a connection to Spectrum can be made
     */
    suspend fun canConnectToSpectrum(
        url: String
    ): Boolean {
        val request = Request.Builder().url(url).build()
        val call = httpClient.newCall(request)
        // Goes through httpClient, so no network, a blocked proxy or a blocked VPN throws a
        // NetworkException rather than returning false. Redirects are followed, and only a 2xx
        // final status yields true.
        return call.await().isSuccessful
    }

    /**
     * Registers the [NetworkCallback]
     */
    fun registerNetworkCallback(
        networkCallback: NetworkCallback
    ) = connectivityManager.registerDefaultNetworkCallback(networkCallback)

    /**
     * Unregisters the [NetworkCallback]
     */
    fun unregisterNetworkCallback(
        networkCallback: NetworkCallback
    ) = connectivityManager.unregisterNetworkCallback(networkCallback)

    /**
     * Built on first access, so changes made to httpClientBuilder after that no longer reach this
     * client.
     */
    val httpClient: OkHttpClient by lazy { httpClientBuilder.build() }

    val httpClientBuilder = OkHttpClient.Builder().also {
        // Runs during construction, before the chained settings are applied; the list is appended
        // in its own order.
        it.interceptors() += getInterceptors()
    }
        .followRedirects(true)
        .followSslRedirects(true)
        .callTimeout(15, TimeUnit.SECONDS)

    /**
     * Use this to get moshi instead of creating a new one for each service
     */
    val defaultMoshi: Moshi = Moshi.Builder().add(DateTimeAdapter()).build()

    // Create interceptors that check network availability, proxy and VPN
    // before the request reaches the network
    private fun getInterceptors(): MutableList<Interceptor> {
        val interceptors = mutableListOf(
            Interceptor { chain ->
                if (!connectivityManager.isNetworkAvailable) {
                    throw NetworkException.NoService(chain.request())
                }
                chain.proceed(chain.request())
            },
            Interceptor { chain ->
                val isProxy = connectivityManager.isConnectedToProxy
                // The flag is read per request, so toggling it after the client exists still takes
                // effect.
                if (!devAllowProxyConnection && isProxy) {
                    throw NetworkException.ProxyException(chain.request())
                }

                chain.proceed(chain.request())
            },
            Interceptor {
                val isVpn = connectivityManager.isConnectedToVpn
                if (!devAllowVpnConnection && isVpn) {
                    throw NetworkException.VpnException(it.request())
                }
                it.proceed(it.request())
            }
        )

        // Index 0 puts logging ahead of the checks, so a request they then reject is still logged,
        // along with its failure.
        if (appConfig.isDebug()) {
            interceptors.add(
                0,
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                }
            )
        }

        return interceptors
    }
}
