package com.velbelix.sportsnet.data

/**
 * Interface for scoring configuration
 *
 * @property remoteConfigId id of the configuration in remote configuration
 */
interface FeedbackMetric {
    /**
     * Returns a score computed from the collected metrics map.
     */
    fun getScore(metricsMap: FeedbackMetricsMap): Int
    /**
     * scoreOnce marks whether this metric may be scored a single time only.
     */
    val scoreOnce: Boolean
    val remoteConfigId: String
}
