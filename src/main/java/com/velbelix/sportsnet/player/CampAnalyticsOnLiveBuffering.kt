/*
 * Sends the LIVE_BUFFER metric to the fragment's feedback service, using the fragment's activity.
 */
package com.velbelix.sportsnet.player

import com.velbelix.sportsnet.data.FeedbackMetricVideo

suspend fun CampAnalyticsChronicle.campAnalyticsOnLiveBuffering(campFragment: CampFragment) {
    campFragment.feedbackService.adjustScore(campFragment.requireActivity(), FeedbackMetricVideo.LIVE_BUFFER)
}
