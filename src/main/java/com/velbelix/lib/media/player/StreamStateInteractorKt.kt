/*
 * Decides whether the current auth state lets a stream start, based on the kind of content about
 * to play.
 */
package com.velbelix.lib.media.player

import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.StreamState

// Unprotected VOD content can play without authorization; everything else needs it.
internal fun AuthState.canStartStream(preStreamInfo: StreamState.PreStreamInfo): Boolean {
    // For a playlist the requireAuthorize flag decides, and for a single VOD the vod.isProtected
    // flag decides; only when that flag is true does isAuthorized() give the answer.
    return when (preStreamInfo) {
        is StreamState.PreStreamInfo.VodPlaylist -> {
            if (preStreamInfo.requireAuthorize) {
                isAuthorized()
            } else {
                true
            }
        }
        is StreamState.PreStreamInfo.VodSingle -> {
            if (preStreamInfo.vod.isProtected) {
                isAuthorized()
            } else {
                true
            }
        }
        else -> isAuthorized()
    }
}
