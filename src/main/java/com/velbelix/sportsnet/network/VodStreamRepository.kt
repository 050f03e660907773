/*
 * Fetches video-on-demand data through the injected API using configured URLs; tryGet wraps each
 * call with an error message, and a null from it makes getVod return null.
 */
package com.velbelix.sportsnet.network

import com.velbelix.sportsnet.data.VodFeedJson
import com.velbelix.sportsnet.data.VodFromIdJson
import com.velbelix.sportsnet.network.interfaces.VodStreamApi

class VodStreamRepository(
    private val vodStreamApi: VodStreamApi,
    private val vodFeedsUrl: String,
    private val vodInfoUrl: String
): SpectrumRepository() {
    suspend fun getVodFeeds() = tryGet({
        vodStreamApi.getVodFeeds(vodFeedsUrl)
    }, "Exception getting VOD feed")
    suspend fun getVod(id: String): VodFromIdJson? {
        // Only the first literal "[pid]" is replaced, so a template ending "/[pid]" with id "42"
        // ends "/42".
        val getVodUrl = vodInfoUrl.replaceFirst("[pid]", id)

        val response = tryGet({
            vodStreamApi.getVodFromId(getVodUrl)
        }, "Exception getting VOD") ?: return null

        // Each key–value pair holds a VOD entry, and only the first value is returned; an empty
        // map yields null.
        val tuplelist = response.toList()
        if (tuplelist.isNotEmpty()) return tuplelist[0].second

        return null
    }
}
