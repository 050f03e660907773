/*
 * Retrofit interface whose calls take whole URLs through @Url, so the base URL only affects
 * relative ones.
 */
package com.velbelix.sportsnet.network.interfaces

import com.velbelix.sportsnet.data.VodFeedJson
import com.velbelix.sportsnet.data.VodFromIdJson
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface VodStreamApi {
    companion object {
        val baseUrl get() = "https://api.spectrum.net/"
    }

    @GET
    suspend fun getVodFeeds(@Url url: String): Response<List<VodFeedJson>>

    @GET
    suspend fun getVodFromId(@Url url: String): Response<Map<String, VodFromIdJson>>
}
