/*
 * Holds seventeen integer counts or weights, each named after an app event such as crashes,
 * buffering, login outcomes and how much of a video was watched.
 */
package com.velbelix.sportsnet.data

/**
 * Every field is a non-null Int with no default, so each one must be passed on construction.
 */
data class FeedbackMetricsMap(

    val exceptionConcurrencyEnforcement: Int,

    val exceptionCrash: Int,

    val errorPrompted: Int,

    val externalScreenAttempt: Int,

    val loginAbandon: Int,

    val authorizeFail: Int,

    val vodStartThenAbandonLogin: Int,

    val liveStreamFailsStart: Int,

    val liveBuffer: Int,

    val vodBuffer: Int,

    val notificationOpen: Int,

    val appLaunchWithoutError: Int,

    val authorizeSuccess: Int,

    val liveWatchMinute: Int,

    val vodWatchedQuarter: Int,

    val vodWatchedHalf: Int,

    val vodWatchedMostOf: Int
)
