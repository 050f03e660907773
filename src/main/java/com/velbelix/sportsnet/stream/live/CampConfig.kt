/*
 * Builds the player inputs for a stream: DRM settings, the stream source and one shared ExoPlayer
 * configuration. Live streams take their token, content id and URL from the current session. VOD
 * playlists get empty DRM values and a URL picked from the playlist by index.
 */
package com.velbelix.sportsnet.stream.live

import com.velbelix.sportsnet.data.StreamInfo
import com.quaradex.camp.common.BufferConfiguration
import com.quaradex.camp.common.CampDRM
import com.quaradex.camp.common.CampLicenseConfiguration
import com.quaradex.camp.common.CampStream
import com.quaradex.camp.common.ExoPlayerConfiguration
import com.torlelor.asset.quantum.Quantum

private const val campLicenseUrl = "https://license-server.example/licenseServer/widevine/v1/license"

/**
 * Min and max are equal, so the player aims to keep 16 s buffered; playback starts once 2 s are
 * buffered, or 4 s after a rebuffer.
 */
private val bufferConfig = BufferConfiguration(
    minBufferMs = 16_000,
    maxBufferMs = 16_000,
    bufferForPlaybackMs = 2_000,
    bufferForPlaybackAfterRebufferMs = 4_000
)
/**
 * Built once and returned by getCampConfig on every call, so all callers share this instance.
 */
private val campConfig = ExoPlayerConfiguration(
    bufferConfig = bufferConfig
)

fun getCampDrm(streamInfo: StreamInfo): CampDRM {
    val (token, contentId) = when (streamInfo) {
        is StreamInfo.Live -> {
            // Only the text before the first underscore is used: "abc_hd" gives "abc", and an id
            // without an underscore is kept whole.
            val contentId = streamInfo.sessionState.session.drmContentId.substringBefore("_")
            val token = streamInfo.sessionState.session.jwtToken
            token to contentId
        }
        is StreamInfo.VodPlaylist -> "" to ""
    }
    return CampDRM(
        contentId = contentId,
        licenseConfig = CampLicenseConfiguration(
            campLicenseUrl,
            maxSavedLicenses = 5,
            drmToken = token
        ),
        secureSurface = true,
        forceL3Security = true
    )
}

/**
 * For a VOD playlist vodIndex must lie within vodList or the list access throws; live streams
 * ignore it.
 */
fun getCampStreamConfig(streamInfo: StreamInfo, vodIndex: Int = 0): CampStream {
    return CampStream(
        url = when (streamInfo) {
            is StreamInfo.Live -> streamInfo.sessionState.session.streamUrl
            is StreamInfo.VodPlaylist -> streamInfo.vodList[vodIndex].url
        },
        startTimeMs = 0L,
        // The analytics playback session also names the stream's requests (streamSessionId)
        playerSessionId = Quantum.getPlayerSessionId()
    )
}

fun getCampConfig(): ExoPlayerConfiguration {
    return campConfig
}
