/*
 * Retrofit interface that loads a live stream session from a caller-supplied route.
 */
package com.velbelix.sportsnet.network.interfaces

import com.velbelix.sportsnet.data.SessionJson
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface LiveStreamApi {
    companion object {
        fun baseUrl(servicesHost: String): String {
            // Adds a slash unless the trimmed host ends with one; otherwise the host comes back
            // untrimmed.
            return if (servicesHost.trim().endsWith('/')) servicesHost else "$servicesHost/"
        }
    }

    @GET
    suspend fun getLiveStreamZip(@Url liveStreamRoute: String): Response<SessionJson>
}
