/*
 * Models the player's lifecycle states, where only Playing carries data, a bitrate that may be
 * null, and Stopped is the default.
 */
package com.velbelix.lib.media.player

sealed class PlayerState {

    object Starting : PlayerState()

    data class Playing(
        val bitrate: Long?
    ) : PlayerState()

    object Paused: PlayerState()

    object Stopped: PlayerState()

    companion object {
        val DEFAULT = Stopped
    }
}
