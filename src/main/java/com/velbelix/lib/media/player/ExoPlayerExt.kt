/*
 * Adds shorthand extension properties on ExoPlayer types and Context.
 */
package com.velbelix.lib.media.player

import android.content.Context

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.util.Util

import kotlin.time.DurationUnit.MILLISECONDS
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration

/**
 * This wraps the millisecond value as a kotlin.time Duration, which needs the ExperimentalTime
 * opt-in.
 */
@ExperimentalTime
val Timeline.Period.duration
    inline get() = durationMs.toDuration(MILLISECONDS)

@ExperimentalTime
val Timeline.Window.duration
    inline get() = durationMs.toDuration(MILLISECONDS)

val Context.exoPlayerUserAgent: String
    inline get() = Util.getUserAgent(this, applicationInfo.name)

val SimpleExoPlayer.fps
    /**
     * This is null while the player has no video format.
     */
    inline get() = videoFormat?.frameRate
