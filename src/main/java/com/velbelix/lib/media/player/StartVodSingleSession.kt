/*
 * Begins a session for one VOD known only by its id, following the same stop, broadcast and launch
 * order as the other start calls.
 */
package com.velbelix.lib.media.player

import com.velbelix.lib.common.isNotNullAndIsActive
import com.velbelix.sportsnet.data.StreamState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal suspend fun StreamStateInteractor.startVodSingleSession(softStart: Boolean, vodId: String, scope: CoroutineScope) {
    Timber.d("startVodStream${if (softStart) "" else "AndLogin"}")
    if (streamSessionJob.isNotNullAndIsActive()) {
        stopStream()
    }
    // Only the id is carried at this point; the Starting flag is false whatever softStart is.
    val starting = StreamState.Starting(StreamState.PreStreamInfo.VodSingleWithoutInfo(vodId), false)
    streamStateBroadcastChannel.trySend(starting)
    streamSessionJob = scope.launch {
        startStream(starting, softStart).also {
            Timber.d("Vod stream${if (it) "" else " not"} started & job finished")
        }
    }
}
