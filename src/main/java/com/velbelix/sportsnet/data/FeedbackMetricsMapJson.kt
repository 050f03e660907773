/*
 * Moshi fills this class from a JSON object whose keys match the property names, and
 * getAsFeedbackMetricsMap then copies each integer into the app's FeedbackMetricsMap under a
 * different field name.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonClass

/**
 * With generateAdapter, Moshi builds the adapter at compile time; every property is a non-null Int
 * with no default, so JSON lacking any key makes the adapter throw.
 */
@JsonClass(generateAdapter = true)
data class FeedbackMetricsMapJson(
    val concurrencyEnforced: Int,
    val crash: Int,
    val errorMessagePresented: Int,
    val externalScreenAttempt: Int,
    val abortedLoginFlow: Int,
    val authZFailed: Int,
    val abandonLoginVodStart: Int,
    val liveStreamFailsStart: Int,
    val bufferingLive: Int,
    val bufferingVod: Int,
    val notificationOpen: Int,
    val appLaunchNoErrors: Int,
    val authZSuccess: Int,
    val liveStreamMinute: Int,
    val vod25: Int,
    val vod50: Int,
    val vod75: Int
) {
    fun getAsFeedbackMetricsMap(): FeedbackMetricsMap {
        // Values are copied one by one with no checks or conversion, such as vod25 into
        // vodWatchedQuarter; renaming a property here also changes the JSON key Moshi expects.
        return FeedbackMetricsMap(
            exceptionConcurrencyEnforcement = concurrencyEnforced,
            exceptionCrash = crash,
            errorPrompted = errorMessagePresented,
            externalScreenAttempt = externalScreenAttempt,
            loginAbandon = abortedLoginFlow,
            authorizeFail = authZFailed,
            vodStartThenAbandonLogin = abandonLoginVodStart,
            liveStreamFailsStart = liveStreamFailsStart,
            liveBuffer = bufferingLive,
            vodBuffer = bufferingVod,
            notificationOpen = notificationOpen,
            appLaunchWithoutError = appLaunchNoErrors,
            authorizeSuccess = authZSuccess,
            liveWatchMinute = liveStreamMinute,
            vodWatchedQuarter = vod25,
            vodWatchedHalf = vod50,
            vodWatchedMostOf = vod75
        )
    }
}
