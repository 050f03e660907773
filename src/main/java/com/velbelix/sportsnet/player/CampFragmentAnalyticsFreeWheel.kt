/*
 * Forwards ad-break and ad events to the fragment's analytics tracker along with the current app
 * state; when there is no tracker, only the flags change.
 */
package com.velbelix.sportsnet.player

import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.stream.ads.AnalyticsFreeWheel
import kotlin.time.Duration
import timber.log.Timber

class CampFragmentAnalyticsFreeWheel(
	private val fragment: CampFragment,
) : AnalyticsFreeWheel {

	/**
	 * Set on every ad start even without a tracker and cleared by the matching end, so an end with
	 * no start before it is dropped.
	 */
	var didAdStart: Boolean = false
	/**
	 * True between a break's start and its end, but changed only when a tracker exists.
	 */
	var isPlayingAd: Boolean = false

	override fun onAdBreakStart() {
		val appState = AppStateService.appState
		fragment.analyticsTracker?.let { tracker ->
			isPlayingAd = true
			PlayerAnalytics.Stream.Ads.trackAdBreakStart(appState, tracker)
			Timber.v("onAdBreakStart")
		}
	}

	override fun onAdStart(position: Int, duration: Duration) {
		didAdStart = true

		val appState = AppStateService.appState
		fragment.analyticsTracker?.let { tracker ->
			PlayerAnalytics.Stream.Ads.trackAdStart(appState, tracker, position, duration)
			Timber.v("onAdStart")
		}
	}

	override fun onAdEnd(position: Int, duration: Duration) {
		if (!didAdStart) {
			return
		}
		didAdStart = false

		val appState = AppStateService.appState
		fragment.analyticsTracker?.let { tracker ->
			Timber.v("onAdEnd")
			PlayerAnalytics.Stream.Ads.trackAdEnd(appState, tracker, position, duration)
		}
	}

	override fun onAdBreakEnd() {
		val appState = AppStateService.appState
		fragment.analyticsTracker?.let { tracker ->
			isPlayingAd = false
			PlayerAnalytics.Stream.Ads.trackAdBreakEnd(appState, tracker)
			Timber.v("onAdBreakEnd")
		}
	}
}
