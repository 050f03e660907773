/*
 * Holds one Boolean switch per event category, all true by default, plus an optional nested
 * PlaybackEvents that stays null unless a caller supplies it.
 */
package com.torlelor.asset.quantum.core.model.settings

data class VenonaEvents(
    val modal: Boolean = true,
    val pageView: Boolean = true,
    val userConfigSet: Boolean = true,
    val select: Boolean = true,
    val login: Boolean = true,
    val api: Boolean = true,
    val error: Boolean = true,
    val search: Boolean = true,
    val playbackAll: Boolean = true,
    val purchaseAll: Boolean = true,
    val playbackEvents: PlaybackEvents? = null,
    val externalDisplays: Boolean = true
)
