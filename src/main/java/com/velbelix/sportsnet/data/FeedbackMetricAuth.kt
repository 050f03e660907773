/*
 * Login metrics, where getScore reads each constant's score from its own FeedbackMetricsMap field.
 */
package com.velbelix.sportsnet.data

enum class FeedbackMetricAuth (
    private val toScoreMap: (FeedbackMetricsMap) -> Int,
    override val remoteConfigId: String,
    override val scoreOnce: Boolean = false
): FeedbackMetric {
    /**
     * Only this constant passes scoreOnce as true; the others take the false default.
     */
    LOGIN_AUTHZ({ it.authorizeSuccess }, "authZSuccess", true),
    LOGIN_CANCEL({ it.loginAbandon }, "abortedLoginFlow"),
    LOGIN_AUTHZ_FAIL({ it.authorizeFail }, "authZFailed"),
    ;
    override fun getScore(metricsMap: FeedbackMetricsMap): Int = toScoreMap(metricsMap)
}
