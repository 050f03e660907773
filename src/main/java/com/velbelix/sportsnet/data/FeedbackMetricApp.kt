/*
 * Each constant pairs an app-level metric with the FeedbackMetricsMap field that scores it and a
 * remote config id.
 */
package com.velbelix.sportsnet.data

enum class FeedbackMetricApp(
    private val toScoreMap: (FeedbackMetricsMap) -> Int,
    override val remoteConfigId: String
) : FeedbackMetric {
    NOTIFICATION_OPEN({ it.notificationOpen }, "notificationOpen"),
    APP_LAUNCH_NO_ERROR({ it.appLaunchWithoutError }, "appLaunchNoErrors"),
    EXCEPTION_CRASH({ it.exceptionCrash }, "crash"),
    EXCEPTION_PROMPTED({ it.errorPrompted }, "errorMessagePresented"),
    ;

    /**
     * The private setter and the lack of any assignment here keep this false for every constant.
     */
    final override var scoreOnce = false
        private set

    override fun getScore(metricsMap: FeedbackMetricsMap): Int = toScoreMap(metricsMap)
}
