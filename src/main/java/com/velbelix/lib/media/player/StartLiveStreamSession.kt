/*
 * Begins a live stream session. Any still-active session job is stopped first, then a Starting
 * state is broadcast at once, and startStream runs in a new job launched in the given scope.
 */
package com.velbelix.lib.media.player

import com.velbelix.lib.common.isNotNullAndIsActive
import com.velbelix.sportsnet.data.StreamState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal suspend fun StreamStateInteractor.startLiveStreamSession(softStart: Boolean, scope: CoroutineScope) {
    Timber.d("startLiveStream${if (softStart) "" else "AndLogin"}")
    if (streamSessionJob.isNotNullAndIsActive()) {
        stopStream()
    }
    val starting = StreamState.Starting(StreamState.PreStreamInfo.Live, softStart)
    streamStateBroadcastChannel.trySend(starting)
    // The job is kept in streamSessionJob so that a later start call finds it active and stops it
    // before starting another.
    streamSessionJob = scope.launch {
        startStream(starting, softStart).also {
            Timber.d("Live stream${if (it) "" else " not"} started & job finished")
        }
    }
}
