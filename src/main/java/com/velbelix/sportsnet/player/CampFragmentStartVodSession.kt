/*
 * Opens a VOD analytics session for the loaded stream and stores the returned tracker on the
 * fragment, replacing any earlier one.
 */
package com.velbelix.sportsnet.player

import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.data.Vod
import com.velbelix.sportsnet.other.AppStateService

internal suspend fun startVodSession(fragment: CampFragment, loadedStream: Vod) {
	val appState = AppStateService.appState
	fragment.analyticsTracker = PlayerAnalytics.Stream.Vod.trackSessionStart(appState, loadedStream)
}
