/*
 * Parcelable choice of what to play: a live home session or a VOD playlist.
 */
package com.velbelix.sportsnet.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

sealed class StreamInfo : Parcelable {
    val requiresAuthorize
        get() = when (this) {
            is VodPlaylist -> vodList.any { it.isProtected }
            is Live -> true
        }

    @Parcelize
    data class Live(val sessionState: SessionState.ValidAtHome) : StreamInfo()

    @Parcelize
    data class VodPlaylist(val vodList: List<Vod>) : StreamInfo()
}
