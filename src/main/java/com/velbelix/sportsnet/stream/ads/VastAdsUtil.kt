/*
 * Sends ad tracking pings: each URL in an ad event becomes a GET request that runs on the IO
 * dispatcher through a copy of the given client that also accepts cleartext, and its response is
 * closed at once. The function returns without waiting for any request to finish.
 */
package com.velbelix.sportsnet.stream.ads

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.quaradex.camp.common.ads2.CampAdEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

object VastAdsUtil {
    fun trackVastAds(coroutineScope: CoroutineScope, httpClient: OkHttpClient, event: CampAdEvent) {
        // Allows plain HTTP tracking URLs besides TLS ones
        val unsecuredClient = httpClient.newBuilder()
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .build()
        Timber.d(event.type.name)
        event.eventUrls
            .map { Request.Builder().url(it).build() }
            .map { coroutineScope.async(Dispatchers.IO) {
                try {
                    // The body is never read; closing the response releases its connection. A
                    // failure is logged and turned into null, so one bad URL does not stop the
                    // other pings.
                    FirebasePerfOkHttpClient.execute(unsecuredClient.newCall(it)).close()
                } catch (e: Exception) {
                    Timber.e(e)
                    null
                }
            }
            }.map {
                // Each deferred request is awaited in its own launched job, so completion is
                // observed off the caller's thread.
                coroutineScope.launch(Dispatchers.Default) {
                    it.await()
                }
            }
    }
}
