/*
 * Requests pre-roll ads for a Vod through the fragment's ads interactor, then switches the player
 * between content mode and ad mode as the ad callback reports. run first stores a fresh ad context
 * on the fragment, then requests ads into the adVideoFrame with the vod's duration and the
 * fragment's ad-started callback. The callback's boolean picks the branch: false pauses content,
 * locks and hides the controls and shows the ad overlay, and true undoes all of this. All state
 * lives on the fragment; this class keeps none of its own.
 */
package com.velbelix.sportsnet.player

import android.os.Build
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.Vod
import kotlinx.coroutines.launch
import timber.log.Timber

internal class PreRollAdsRequest(
    private val fragment: CampFragment,
    private val vod: Vod
) {

    fun run() {
        Timber.v("Requested pre-roll ads")
        fragment.adContext = fragment.adsInteractor.initContext(
            fragment.requireActivity(),
            fragment.viewLifecycleOwner.lifecycle
        )

        fragment.adsInteractor.requestAds(
            fragment.requireContext(),
            fragment.requireView().findViewById<FrameLayout>(R.id.adVideoFrame),
            vod.duration!!,
            fragment.adStartedCallback
        ) {
            // it: true when the ad break is over and content should resume
            if (fragment.view != null) {
                // Runs on the main thread in the view's lifecycle scope and is cancelled if the
                // view goes away.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    if (it) {
                        // The ad break is closed in analytics only while it is still open, so it
                        // is never ended twice.
                        if (fragment.analyticsFreeWheel.isPlayingAd) {
                            fragment.analyticsFreeWheel.onAdBreakEnd()
                        }

                        Timber.v("Ads finished. Resuming content")

                        fragment.requireView().findViewById<ConstraintLayout>(R.id.adViewGroup).visibility = View.GONE
                        fragment.isPlayingAd = false

                        fragment.campPlayer.resumePlayback()

                        // Clearing the lock and restoring focus and click lets the controls take
                        // input again; the screen-reader focus flag exists only from API 28.
                        fragment.playerControls.visibilityHiddenWithLock = false
                        fragment.playerControls.isFocusable = true
                        fragment.playerControls.isClickable = true
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            fragment.playerControls.isScreenReaderFocusable = true
                        }

                        // Clears the delayed flag and restarts the buffering-feedback delay once
                        // content resumes.
                        fragment.feedbackBufferingDelayed = false
                        fragment.feedbackStartBufferingDelay()
                    } else {
                        Timber.v("Ads started. pausing content")
                        fragment.isPlayingAd = true

                        fragment.campPlayer.pausePlayback()
                        // The lock is set before hide so the controls stay hidden for the whole
                        // ad.
                        fragment.playerControls.visibilityHiddenWithLock = true
                        fragment.playerControls.hide(null)
                        fragment.playerControls.isFocusable = false
                        fragment.playerControls.isClickable = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            fragment.playerControls.isScreenReaderFocusable = false
                        }

                        fragment.requireView().findViewById<ConstraintLayout>(R.id.adViewGroup).visibility =
                            View.VISIBLE
                    }
                }
            }
        }
    }
}
