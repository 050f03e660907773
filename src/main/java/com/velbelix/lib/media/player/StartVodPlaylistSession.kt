/*
 * Begins a VOD playlist session in the same order as the live one: stop any active session job,
 * broadcast a Starting state, then run startStream in a job launched in the given scope.
 */
package com.velbelix.lib.media.player

import com.velbelix.lib.common.isNotNullAndIsActive
import com.velbelix.sportsnet.data.StreamState
import com.velbelix.sportsnet.data.VodJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal suspend fun StreamStateInteractor.startVodPlaylistSession(softStart: Boolean, vodList: List<VodJson>, scope: CoroutineScope) {
    Timber.d("startVodStream${if (softStart) "" else "AndLogin"}")
    if (streamSessionJob.isNotNullAndIsActive()) {
        stopStream()
    }
    // Each VodJson becomes a playable item built with vodStreamUrl, in list order; an empty list
    // gives an empty playlist.
    val playList = vodList.map { it.asVod(vodStreamUrl) }
    // The Starting flag is fixed to false here, while softStart is still passed to startStream.
    val starting = StreamState.Starting(StreamState.PreStreamInfo.VodPlaylist(playList), false)
    streamStateBroadcastChannel.trySend(starting)
    streamSessionJob = scope.launch {
        startStream(starting, softStart).also {
            Timber.d("Vod stream${if (it) "" else " not"} started & job finished")
        }
    }
}
