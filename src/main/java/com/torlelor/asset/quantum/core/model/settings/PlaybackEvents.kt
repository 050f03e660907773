/*
 * Six read-only flags, each defaulting to false, so a no-argument instance has every event off and
 * named arguments switch single ones on.
 */
package com.torlelor.asset.quantum.core.model.settings

data class PlaybackEvents(
    val bitrate: Boolean = false,
    val tuneStart: Boolean = false,
    val buffering: Boolean = false,
    val trickPlay: Boolean = false,
    val heartbeat: Boolean = false,
    val playerOperationFailure: Boolean = false
)
