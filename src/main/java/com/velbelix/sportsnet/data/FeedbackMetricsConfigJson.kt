/*
 * Moshi-parsed feedback config; @Json maps the disabled, scoreResetVersion and values keys onto
 * renamed properties, next to the form URL and thresholds.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedbackMetricsConfigJson(
    @Json(name = "disabled") val promptUserDisabled: Boolean,
    val jotFormUrl: String,
    @Json(name = "scoreResetVersion") val versionReset: String,
    val thresholdNegative: Int,
    val thresholdPositive: Int,
    @Json(name = "values") val feedbackMetricsMap: FeedbackMetricsMapJson
)
