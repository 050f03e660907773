package com.velbelix.sportsnet.stream.ads

import kotlin.time.Duration
import kotlin.time.ExperimentalTime

/**
 * Ads events.
 */
@Suppress("PropertyName", "FunctionName")
@OptIn(ExperimentalTime::class)
interface AnalyticsFreeWheel {

    /**
     * Fires on beginning of an ad break.
     */
    fun onAdBreakStart() {}

    /**
     * Fires on end of an ad break.
     */
    fun onAdBreakEnd() {}

    /**
     * Fires on start of an ad.
     */
    fun onAdStart(position: Int, duration: Duration) {}

    /**
     * Fires on end of an ad.
     */
    fun onAdEnd(position: Int, duration: Duration) {}
}
