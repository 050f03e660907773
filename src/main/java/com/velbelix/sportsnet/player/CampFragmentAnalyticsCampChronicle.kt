/*
 * Turns player events from the Camp listener into calls on the fragment's analytics tracker,
 * updates to its player view model and, for live streams, feedback and buffering reports. Most of
 * the state it touches lives on the fragment. analyticsPlayerStarted is false while initializing,
 * true after play-stream and null after stop, and buffering is handled beyond the tracker call
 * only while it is true. Play events start the two ticker jobs kept on the fragment, while a zero
 * rate or a stop cancels them.
 */
package com.velbelix.sportsnet.player

import androidx.lifecycle.lifecycleScope
import com.adobe.marketing.mobile.Media
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.SimpleExoPlayer
import com.velbelix.lib.common.isNullOrNotActive
import com.velbelix.lib.media.player.fps
import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.data.StreamInfo
import com.velbelix.sportsnet.mainActivity
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.stream.ads.VastAdsUtil
import com.quaradex.camp.common.AbstractCampListener
import com.quaradex.camp.common.Event
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.launch

/** The receiver of the CampAnalytics* piece files. */
typealias CampAnalyticsChronicle = CampFragmentAnalyticsCampChronicle

class CampFragmentAnalyticsCampChronicle(
	private val fragment: CampFragment,
) : AbstractCampListener() {

	/**
	 * Last known live position in milliseconds; it stays null until a live load completes with a
	 * set position.
	 */
	internal var livePositionMs: Long? = null

	var videoFormat: Format? = null

	override fun onBuffering(event: Event.EventBuffering) {
		val isBufferingStart = event.bufferingEventType == AbstractCampListener.BufferingEventType.BUFFERING_START

		fragment.analyticsTracker?.let {
			with(PlayerAnalytics.Stream.Live) { it.trackBuffer(AppStateService.appState, isBufferingStart) }
		}

		// Comparing with true also stops here when the flag is null after a stop or false while
		// initializing.
		if (fragment.analyticsPlayerStarted != true) return

		val wasBuffering = fragment.isBuffering
		fragment.isBuffering = isBufferingStart
		// This is the same as the two values differing, so the view model hears only transitions
		// and a repeated start or end is ignored.
		if ((isBufferingStart && !wasBuffering) || (wasBuffering && !isBufferingStart)) {
			fragment.playerViewModel.onVideoBuffering(isBufferingStart)
		}

		if (isBufferingStart) {
			// Live streams always report buffering; other streams report it only when
			// feedbackBufferingDelayed is set, each in the activity's scope.
			when (fragment.streamInfo) {
				is StreamInfo.Live ->
					fragment.mainActivity.lifecycleScope.launch {
						campAnalyticsOnLiveBuffering(fragment)
					}

				else -> if (fragment.feedbackBufferingDelayed) {
					fragment.mainActivity.lifecycleScope.launch {
						campAnalyticsOnVodBuffering(fragment)
					}
				}
			}
		}
	}

	override fun onLoadCompleted(event: Event.EventLoadCompleted) {
		val position = event.positionMsec
		when (fragment.streamInfo) {
			is StreamInfo.Live ->
				if (position != C.TIME_UNSET) {
					livePositionMs = position
				}

			else -> Unit
		}
	}

	override fun onPlayRateChanged(event: Event.EventPlayRateChanged) {
		if (event.playRate == 0f) {
			fragment.analyticsTracker?.trackPause()
			// The also block runs even when the job is null, so the field is always cleared, while
			// the ticker field keeps its cancelled job.
			fragment.analyticsPlayheadJob?.cancel().also {
				fragment.analyticsPlayheadJob = null
			}
			fragment.analyticsPlayingTickerJob?.cancel()
		} else {
			fragment.analyticsTracker?.trackPlay()
			startPlayheadTickers()
		}
	}

	override fun onVideoInitializing(event: Event.EventVideoInitializing) {
		fragment.analyticsPlayerStarted = false
	}

	override fun onVideoInitialized(event: Event.EventVideoInitialized) {
		when (fragment.streamInfo) {
			is StreamInfo.Live ->
				fragment.activity?.let { fragment.feedbackService.onLiveStreamPlaying(it) }

			else -> Unit
		}
	}

	override fun onPlayStream(event: Event.EventPlayStream) {
		fragment.playerViewModel.onVideoPlaying(true, fragment.campPlayer.bitRateBitsPerSecond)
		fragment.analyticsTracker?.trackPlay()
		fragment.analyticsPlayerStarted = true
		startPlayheadTickers()
	}

	override fun onBitRateChange(event: Event.EventBitRateChange) {
		// Sends a fresh QoE snapshot from the player's current position, bitrate, frame rate and
		// dropped-frame count; a null frame rate is sent as 0.0.
		reportQoe(
			fragment.campPlayer.positionMsec.toDuration(DurationUnit.MILLISECONDS),
			fragment.campPlayer.bitRateBitsPerSecond,
			(fragment.campPlayer.view.player as SimpleExoPlayer).fps?.toDouble() ?: 0.0,
			fragment.campPlayer.droppedFrameCount
		)

		// With the soft cast, videoFormat becomes null if the view's player is not a
		// SimpleExoPlayer.
		videoFormat = (fragment.campPlayer.view.player as? SimpleExoPlayer?)?.videoFormat

		fragment.playerViewModel.onBitrateChange(fragment.campPlayer.bitRateBitsPerSecond)
	}

	override fun onFrameDrops(event: Event.EventFrameDrops) {
		reportQoe(
			fragment.campPlayer.positionMsec.toDuration(DurationUnit.MILLISECONDS),
			fragment.campPlayer.bitRateBitsPerSecond,
			(fragment.campPlayer.view.player as SimpleExoPlayer).fps?.toDouble() ?: 0.0,
			fragment.campPlayer.droppedFrameCount
		)
	}

	override fun onVideoStopped(event: Event.EventVideoStopped) {
		fragment.playerViewModel.onVideoPlaying(false, fragment.campPlayer.bitRateBitsPerSecond)
		fragment.analyticsPlayheadJob?.cancel().also {
			fragment.analyticsPlayheadJob = null
		}
		fragment.analyticsPlayingTickerJob?.cancel()
		fragment.analyticsPlayerStarted = null
	}

	override fun onAdEvent(event: Event.EventAdvertising) {
		VastAdsUtil.trackVastAds(
			fragment.lifecycleScope,
			fragment.networkService.httpClientBuilder.build(),
			event.adEvent
		)
	}

	/**
	 * The playhead is converted to seconds, so 90,500 ms becomes 90.5, and nothing is sent when
	 * there is no tracker.
	 */
	private fun reportQoe(playheadTime: Duration, observedBitrate: Long, droppedFrameRate: Double, droppedFrameCount: Long) {
		val qoeData = Media.createQoEObject(
			observedBitrate,
			playheadTime.toDouble(DurationUnit.SECONDS),
			droppedFrameRate,
			droppedFrameCount
		)
		fragment.analyticsTracker?.updateQoEObject(qoeData)
	}

	private fun startPlayheadTickers() {
		// A job is launched only when isNullOrNotActive holds for the stored one;
		// launchWhenResumed suspends it while the view is not resumed, and the view lifecycle
		// scope ends it with the view.
		if (fragment.analyticsPlayingTickerJob.isNullOrNotActive()) {
			fragment.analyticsPlayingTickerJob = fragment.viewLifecycleOwner.lifecycleScope.launchWhenResumed {
				campAnalyticsRunPlayingTicker(fragment, this)
			}
		}
		if (fragment.analyticsPlayheadJob.isNullOrNotActive()) {
			fragment.analyticsPlayheadJob = fragment.viewLifecycleOwner.lifecycleScope.launchWhenResumed {
				campAnalyticsRunPlayheadTicker(fragment, this)
			}
		}
	}

	// Reports the 75, 50 and 25 percent play milestones once each.
	internal fun analyticsReportPlayPercentage(currentPosition: Long, duration: Duration) {
		// This is the fraction watched, so 45,000 of 60,000 ms gives 0.75; milestones are checked
		// from the highest, so a jump past 75% reports all three in one call.
		val pos = currentPosition.toFloat() / duration.inWholeMilliseconds

		if (!fragment.didCountPercentage.third && pos >= 0.75f) {
			// With no activity the whole method returns, leaving this milestone and the lower ones
			// unmarked for a later call.
			val activity = fragment.activity ?: return
			fragment.mainActivity.lifecycleScope.launch {
				campAnalyticsReportWatchedMost(fragment, activity)
			}
			// The flag is set right after launching, so the report is never queued twice even
			// before it runs.
			fragment.didCountPercentage = fragment.didCountPercentage.copy(third = true)
		}
		if (!fragment.didCountPercentage.second && pos >= 0.5f) {
			val activity = fragment.activity ?: return
			fragment.mainActivity.lifecycleScope.launch {
				campAnalyticsReportWatchedHalf(fragment, activity)
			}
			fragment.didCountPercentage = fragment.didCountPercentage.copy(second = true)
		}
		if (!fragment.didCountPercentage.first && pos >= 0.25f) {
			val activity = fragment.activity ?: return
			fragment.mainActivity.lifecycleScope.launch {
				campAnalyticsReportWatchedQuarter(fragment, activity)
			}
			fragment.didCountPercentage = fragment.didCountPercentage.copy(first = true)
		}
	}
}
