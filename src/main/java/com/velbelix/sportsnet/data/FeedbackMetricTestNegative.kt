package com.velbelix.sportsnet.data

/**
 * Test metric that always yields a fixed negative score.
 */
object FeedbackMetricTestNegative : FeedbackMetric {
    override val remoteConfigId = "feedbackMetricTestNegative"

    /**
     * Fixed at -9999, independent of the supplied map.
     */
    override fun getScore(metricsMap: FeedbackMetricsMap) = -9999

    override val scoreOnce: Boolean
        get() = false

}
