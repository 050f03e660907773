/*
 * Sends the VOD_WATCH_QTR metric to the fragment's feedback service, using the activity the caller
 * supplies.
 */
package com.velbelix.sportsnet.player

import androidx.fragment.app.FragmentActivity
import com.velbelix.sportsnet.data.FeedbackMetricVideo

suspend fun CampAnalyticsChronicle.campAnalyticsReportWatchedQuarter(campFragment: CampFragment, activity: FragmentActivity) {
    campFragment.feedbackService.adjustScore(activity, FeedbackMetricVideo.VOD_WATCH_QTR)
}
