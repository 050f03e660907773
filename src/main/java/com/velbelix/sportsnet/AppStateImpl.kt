/*
 * Builds a flat string map of analytics context data from an immutable snapshot of app and user
 * state. Each call to getDefaultContextData rebuilds the map from the snapshot fields, the login
 * state, the current live program, device settings read through the Context, and feedback scores
 * formatted by a private list extension.
 */
package com.velbelix.sportsnet

import android.content.Context
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.areNotificationsEnabled
import com.velbelix.lib.common.isScreenReaderOn
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.FeedbackMetric
import com.velbelix.sportsnet.data.FeedbackMetricsMap
import com.velbelix.sportsnet.data.ScheduledProgramJson
import java.util.Locale

data class AppStateImpl(
    val context: Context,
    val experienceCloudId: String,
    val quantumVisitId: String?,
    val authState: AuthState?,
    val currentLiveProgram: ScheduledProgramJson?,
    val currentFeedbackScore: Int,
    val feedbackScoreChanges: List<FeedbackMetric>?,
    val feedbackMetricsMap: FeedbackMetricsMap,
    val isMirroring: Boolean
) : AppState {

    override fun getDefaultContextData() = HashMap<String, String>().apply {
        put("platformName", "app")
        put("userAnalyticsID", experienceCloudId)
        // A missing visit ID is written as "not available" instead of being left out, so this key
        // is always present.
        if (quantumVisitId != null) {
            put("quantumVisitID", quantumVisitId)
        } else {
            put("quantumVisitID", "not available")
        }

        if (authState is AuthState.LoggedIn) {
            put("mvpd", authState.loggedInData.provider.id.lowercase(Locale.US))//always converted to lowercase
            authState.loggedInData.getHouseholdIdWithFallbacks()?.let { put("hhid", it) }
            // Reads back the two entries put just above, so it must come after them; with no
            // household ID the value ends in a bare colon, such as "provider:".
            put("mvpdHhid", "${get("mvpd")}:${get("hhid") ?: ""}")
            put("homeFlag", if (authState.loggedInData.isAtHome) "in home" else "out of home")
        }

        currentLiveProgram?.let {
            put("epgsTitle", it.title)
            put("epgsDescription", it.description ?: "")
            put("epgsFlair", it.flair ?: "")
            put("epgsProgramId", it.programTmsId)
            put("epgsSeriesId", it.seriesTmsId)
        }

        put("notificationOptinStatus", if(context.areNotificationsEnabled()) "opted in" else "opted out")
        put("accessibilityMode", if(context.isScreenReaderOn()) "on" else "off")

        put("userScore", currentFeedbackScore.toString())
        // A null or empty list leaves out userScoreChange entirely, and the empty check also keeps
        // reduce from throwing.
        feedbackScoreChanges?.let {
            if (it.isNotEmpty()) { put("userScoreChange", it.asAnalyticsString(feedbackMetricsMap)) }
        }
        put("isMirroring", if (isMirroring) "yes" else "no")
    }

    /**
     * Each metric becomes "id:score", and the results are joined with " ; ". For example, ids a
     * and b with scores 1 and 2 give "a:1 ; b:2".
     */
    private fun List<FeedbackMetric>.asAnalyticsString(feedbackMetricsMap: FeedbackMetricsMap) =
        map { "${it.remoteConfigId}:${it.getScore(feedbackMetricsMap)}" }.reduce { m1, m2 -> "$m1 ; $m2" }
}
