/*
 * Holds tuning values for adaptive track selection: millisecond durations plus a bandwidth
 * fraction.
 */
package com.quaradex.camp.common

data class AdaptiveTrackSelectionConfiguration(
        val minDurationForQualityIncreaseMs: Int,
        val maxDurationForQualityDecreaseMs: Int,
        val minDurationToRetainAfterDiscardMs: Int,
        val bandwidthFraction: Float)
