/*
 * Treats a resolution as SD only when both dimensions fall below the thresholds.
 */
@file:JvmName("ExoPlayerTrackSelectorKt")

package com.velbelix.exoplayer

import com.quaradex.camp.common.TrackSelectorConfiguration

fun TrackSelectorConfiguration.MaxVideoResolution.isSDQuality(): Boolean = height < 720 && width < 1279
