/*
 * Runs a periodic feedback loop, chosen by stream type, until the scope is no longer active. Live
 * streams add LIVE_WATCH_MIN after each full minute watched. Any other stream is treated as a VOD
 * playlist, and every two seconds the current item's position and duration go to
 * analyticsReportPlayPercentage.
 */
package com.velbelix.sportsnet.player

import com.velbelix.sportsnet.data.FeedbackMetricVideo
import com.velbelix.sportsnet.data.StreamInfo
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CampAnalyticsChronicle.campAnalyticsRunPlayingTicker(campFragment: CampFragment, scope: CoroutineScope) {
    when (campFragment.streamInfo) {
        is StreamInfo.Live -> {
            // Reports every full minute of live watching
            delay(1.minutes.inWholeMilliseconds)
            while (scope.isActive) {
                campFragment.feedbackService.adjustScore(
                    campFragment.requireActivity(),
                    FeedbackMetricVideo.LIVE_WATCH_MIN
                )
                delay(1.minutes.inWholeMilliseconds)
            }
        }

        else -> {
            // Any stream that is neither Live nor a VodPlaylist makes this cast throw.
            val playlist = campFragment.streamInfo as StreamInfo.VodPlaylist
            delay(2000)
            while (scope.isActive) {
                // vodPlayingIndex is read again on each tick, and an item with a null duration is
                // skipped for that tick.
                playlist.vodList[campFragment.vodPlayingIndex].duration?.let { duration ->
                    this.analyticsReportPlayPercentage(
                        campFragment.campPlayer.positionMsec,
                        duration
                    )
                }
                delay(2000)
            }
        }
    }
}
