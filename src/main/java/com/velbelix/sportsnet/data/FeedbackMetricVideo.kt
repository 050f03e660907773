/*
 * Each video metric's lambda picks one FeedbackMetricsMap field, and getScore returns that field
 * as the score.
 */
package com.velbelix.sportsnet.data

enum class FeedbackMetricVideo (
    private val toScoreMap: (FeedbackMetricsMap) -> Int,
    override val remoteConfigId: String
) : FeedbackMetric {
    LIVE_WATCH_MIN({ it.liveWatchMinute }, "liveStreamMinute"),
    /**
     * The vod25, vod50 and vod75 ids pair with the quarter, half and most-of watch fields.
     */
    VOD_WATCH_QTR({ it.vodWatchedQuarter }, "vod25"),
    VOD_WATCH_HALF({ it.vodWatchedHalf }, "vod50"),
    VOD_WATCH_MOST({ it.vodWatchedMostOf }, "vod75"),
    LIVE_START_FAIL({ it.liveStreamFailsStart }, "liveStreamFailsStart"),
    LIVE_BUFFER({ it.liveBuffer }, "bufferingLive"),
    VOD_BUFFER({ it.vodBuffer }, "bufferingVod"),
    EXCEPTION_CONCURRENCY({ it.exceptionConcurrencyEnforcement }, "concurrencyEnforced")
    ;
    /**
     * The private setter and the lack of any assignment here keep scoreOnce false for every video
     * metric.
     */
    final override var scoreOnce = false
        private set

    override fun getScore(metricsMap: FeedbackMetricsMap): Int = toScoreMap(metricsMap)
}
