/*
 * Once a second, while the scope stays active, pushes the current playhead in seconds to the
 * fragment's analytics tracker. Live streams take their position from this chronicle's
 * livePositionMs, and all other streams take it from the player.
 */
package com.velbelix.sportsnet.player

import com.velbelix.sportsnet.data.StreamInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

suspend fun CampAnalyticsChronicle.campAnalyticsRunPlayheadTicker(campFragment: CampFragment, scope: CoroutineScope) {
    if (!scope.isActive) return
    delay(1000)
    while (true) {
        scope.ensureActive()
        val position = if (campFragment.streamInfo is StreamInfo.Live) {
            this.livePositionMs
        } else {
            campFragment.campPlayer.positionMsec
        }

        // A null position skips this tick's update; for example, 12500 ms is sent as 12.5 seconds.
        position?.let { livePositionMs ->
            campFragment.analyticsTracker?.updateCurrentPlayhead(livePositionMs / 1000.0)
        }

        if (!scope.isActive) return
        delay(1000)
    }
}
