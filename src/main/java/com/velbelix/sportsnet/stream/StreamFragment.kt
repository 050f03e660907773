/*
 * Hosts the stream screen and swaps what sits in the player container by the StreamState that the
 * activity-scoped StreamViewModel emits. Starting, PendingLogin and Stopped show a
 * StaticStreamFragment, and Playing shows a CampFragment tagged for live or VOD. The fullscreen
 * LiveData from PlayerViewModel rewrites the layout params of the player and its parent, while
 * isFullscreenEnabled unlocks or pins orientation on phones. onStop stops a stream that is shown
 * in a player and sets stoppedFromLifecycle, and onStart uses that flag to restart the live
 * stream. The on-now schedule program supplies the live title.
 */
package com.velbelix.sportsnet.stream

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velbelix.lib.common.dpToPx
import com.velbelix.lib.common.hasExtraVerticalScreenSpace
import com.velbelix.lib.common.isNotTablet
import com.velbelix.lib.common.isOrientationLandscape
import com.velbelix.lib.common.isTablet
import com.velbelix.lib.common.presentation.OrientationLockListener
import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.FeedbackMetricVideo
import com.velbelix.sportsnet.data.ScheduledProgramJson
import com.velbelix.sportsnet.data.StreamException
import com.velbelix.sportsnet.data.StreamInfo
import com.velbelix.sportsnet.data.StreamState
import com.velbelix.sportsnet.data.Vod
import com.velbelix.sportsnet.feedback.FeedbackService
import com.velbelix.sportsnet.mainActivity
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.other.ExceptionDialog
import com.velbelix.sportsnet.other.ExceptionViewType
import com.velbelix.sportsnet.player.CampFragment
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import com.velbelix.sportsnet.viewmodel.PlayerViewModel
import com.velbelix.sportsnet.viewmodel.ScheduleViewModel
import com.velbelix.sportsnet.viewmodel.StreamViewModel
import com.velbelix.sportsnet.viewmodel.VodFeedViewModel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber
import kotlin.properties.Delegates

class StreamFragment : Fragment() {

    companion object {
        /**
         * Bundle key under which showLivePlayer and showVodPlayer pass the StreamInfo parcelable
         * to the CampFragment child.
         */
        const val ARG_STREAM_INFO =
            "com.velbelix.sportsnet.StreamFragment.streamInfo"

        const val TAG_STATIC_FRAGMENT =
            "StaticStreamFragment.TAG"

        /**
         * Live and VOD both use CampFragment, so these tags are what show*Player compares to
         * decide whether the shown child already serves the same kind of stream.
         */
        const val TAG_LIVE_FRAGMENT =
            "LiveStreamFragment.TAG"

        const val TAG_VOD_FRAGMENT =
            "VodStreamFragment.TAG"

        /**
         * Sizes in dp, turned into pixels by tabletMaxWidth and tabletMaxHeight to cap the player
         * on tablets when it is not fullscreen.
         */
        const val PLAYER_TABLET_MAX_WIDTH = 444
        const val PLAYER_TABLET_MAX_HEIGHT = 250
    }

    /**
     * Each view model is scoped to the hosting activity, so its state outlives this fragment's
     * view and is shared with other screens of that activity; the parameter lambdas cast the
     * activity to MainActivity on first access.
     */
    private val authViewModel: AuthViewModel by
    sharedViewModel(
        owner = { ViewModelOwner.from(requireActivity(), requireActivity()) },
        parameters = { parametersOf((requireActivity() as MainActivity).networkExceptionHandler) }
    )

    private val scheduleViewModel: ScheduleViewModel by
    sharedViewModel(
        owner = { ViewModelOwner.from(requireActivity(), requireActivity()) },
        parameters = { parametersOf((requireActivity() as MainActivity).networkExceptionHandler) }
    )
    private val streamViewModel: StreamViewModel by
    sharedViewModel(
        owner = { ViewModelOwner.from(requireActivity(), requireActivity()) },
        parameters = {
            parametersOf(
                MainConfig.vodStreamUrl,
                MainConfig.concurrencyEnforced,
                (requireActivity() as MainActivity).networkExceptionHandler)
        }
    )
    /**
     * Built with the tablet flag; its fullscreen LiveData, rotation handling and back callback are
     * all driven from this fragment.
     */
    internal val playerViewModel: PlayerViewModel by
    sharedViewModel(
        owner = { ViewModelOwner.from(requireActivity(), requireActivity()) },
        parameters = { parametersOf(requireActivity().resources.isTablet) }
    )

    private val vodFeedViewModel: VodFeedViewModel by
    sharedViewModel(
        owner = { ViewModelOwner.from(requireActivity(), requireActivity()) },
        parameters = { parametersOf((requireActivity() as MainActivity).networkExceptionHandler) }
    )

    private val feedbackService: FeedbackService by inject()

    /**
     * Copied from isSoftStart on Starting or PendingLogin, passed once as the live player's
     * autoplay flag, and, while still true, keeps the Stopped branch from showing an error dialog.
     */
    private var isAutoPlaying = false
    /**
     * Set only by onStop when it stops a stream that is shown in a player, so onStart can tell a
     * lifecycle stop from one the user or the stream caused.
     */
    private var stoppedFromLifecycle = false

    /**
     * Lazy because requireContext needs the fragment attached; each value is computed once per
     * fragment instance.
     */
    private val tabletMaxWidth by lazy {
        dpToPx(requireContext(), PLAYER_TABLET_MAX_WIDTH)
    }

    private val tabletMaxHeight by lazy {
        dpToPx(requireContext(), PLAYER_TABLET_MAX_HEIGHT)
    }

    /**
     * Looked up on every access, so after a commitNow it already returns the new child.
     */
    private val currentFragment
        get() = childFragmentManager.findFragmentById(R.id.streamPlayerContainer)

    private val streamInfoFragment
        get() = childFragmentManager.findFragmentById(R.id.streamInfoFragmentContainer) as? StreamInfoFragment

    /**
     * The children are placed with commitNow, so currentFragment is already a StaticStreamFragment
     * before onViewCreated and onStart read it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Does nothing if a StaticStreamFragment is already there, for example one restored from
        // saved state.
        showStaticPlayer()

        childFragmentManager.beginTransaction()
            .replace(R.id.streamInfoFragmentContainer, StreamInfoFragment())
            .commitNow()

        return inflater.inflate(R.layout.stream_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed and
        // registered again with the next view.
        requireActivity()
            .onBackPressedDispatcher.addCallback(viewLifecycleOwner, playerViewModel.onBackPressedCallback)

        playerViewModel.isFullscreenObservable.observe(
            viewLifecycleOwner
        ) { isFullscreen ->
            renderIsFullscreen(isFullscreen)
        }

        streamViewModel.getStreamState().observe(
            viewLifecycleOwner
        ) { streamState ->

            renderStreamState(streamState)
        }

        // Render the current state right away
        streamViewModel.getStreamState().value?.let { renderStreamState(it) }

        scheduleViewModel.onNowScheduledProgram.observe(viewLifecycleOwner) { onNowProgram ->
            renderStreamInfo(onNowProgram)
        }

        // Renders the present value at once as well; a null program gives the placeholder title
        // and may report the feed error.
        renderStreamInfo(scheduleViewModel.onNowScheduledProgram.value)

        // The emitted value is ignored and the LiveData is read again, and a null reading is
        // passed on as false.
        authViewModel.isUserOnASpectrumModem.observe(viewLifecycleOwner) {
            streamViewModel.onNetworkChanged(authViewModel.isUserOnASpectrumModem.value ?: false)
        }
    }

    override fun onStart() {
        super.onStart()

        // A new listener is made on every start and dropped in onStop. When the fragment is no
        // longer added it rotates with no VOD. Otherwise it rotates only while a player child
        // exists, and it passes the playing Vod only in the VOD flow.
        playerViewModel.orientationLock =
            OrientationLockListener(requireActivity()) { isLandscape ->
                if (!isAdded) {
                    playerViewModel.onRotate(isLandscape, null)
                    return@OrientationLockListener
                }
                if (currentFragment != null) {
                    if (streamViewModel.getStreamState().value?.isVodFlow == true)
                        playerViewModel.onRotate(isLandscape, vodFeedViewModel.vodPlaying.value as Vod?)
                    else playerViewModel.onRotate(isLandscape, null)
                }
            }

        // Tablets rotate freely; on phones the orientation follows whether a player is shown
        if (resources.isTablet) requireActivity().requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else isFullscreenEnabled = currentFragment !is StaticStreamFragment

        // The restart always goes through startLiveStream, whatever kind of stream onStop halted.
        if (stoppedFromLifecycle) {
            stoppedFromLifecycle = false
            streamViewModel.startLiveStream()
        }
    }

    override fun onResume() {
        super.onResume()
        streamViewModel.onResumeCalled()
    }

    override fun onPause() {
        streamViewModel.onPauseCalled()
        super.onPause()
    }

    override fun onStop() {
        // Disabled and cleared so rotations are not handled while stopped; onStart installs a
        // fresh listener.
        playerViewModel.orientationLock?.disable()
        playerViewModel.orientationLock = null
        // Example: Playing with a CampFragment shown means the state is not Stopped and the child
        // is not static, so the stream stops and the flag is set; a Stopped state or a static
        // child leaves things untouched.
        if (streamViewModel.getStreamState().value !is StreamState.Stopped
            && (currentFragment == null || currentFragment !is StaticStreamFragment)) {
            // Force stop the stream when the lifecycle dictates it.
            stoppedFromLifecycle = true
            streamViewModel.stopStream()
        }
        super.onStop()
    }

    /**
     * Same rotation rule as the orientation listener but without the isAdded check; with no player
     * child nothing happens.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (currentFragment != null)
            if (streamViewModel.getStreamState().value?.isVodFlow == true)
                playerViewModel.onRotate(newConfig.isOrientationLandscape,
                    vodFeedViewModel.vodPlaying.value as Vod?
                )
            else playerViewModel.onRotate(newConfig.isOrientationLandscape, null)
    }

    /**
     * Each branch first puts the right child in place and then sets isFullscreenEnabled, so
     * orientation on phones follows what is shown.
     */
    private fun renderStreamState(streamState: StreamState) {
        Timber.d("StreamState: $streamState")
        when {
            streamState is StreamState.Starting || streamState is StreamState.PendingLogin -> {
                isAutoPlaying = streamState.isSoftStart
                showStaticPlayer()
                isFullscreenEnabled = false

                // The feedback service hears about explicit start requests only, not about a
                // PendingLogin wait.
                if(streamState is StreamState.Starting) {
                    feedbackService.onLiveStreamStartRequested(requireActivity())
                }
            }

            streamState is StreamState.Playing -> {
                val streamInfo = streamState.streamInfo

                when (streamInfo) {
                    is StreamInfo.Live -> {
                        // Cleared right after use, so a later Playing state, such as a new live
                        // StreamInfo, is not treated as autoplay.
                        showLivePlayer(streamInfo, isAutoPlaying).also {
                            isAutoPlaying = false
                        }
                    }
                    is StreamInfo.VodPlaylist -> {
                        showVodPlayer(streamInfo)
                    }
                }

                isFullscreenEnabled = true
            }

            streamState is StreamState.Stopped -> {
                showStaticPlayer()

                isFullscreenEnabled = false

                // A reason from a soft start is dropped silently; otherwise the dialog is skipped
                // while isAutoPlaying is still true. handledException runs in both cases so the
                // same reason is not handled twice, and isAutoPlaying is not reset here.
                if (streamState.reason != null && !streamState.fromSoftStart) {
                    if (!isAutoPlaying) {
                        streamState.reason?.let {
                            handleStreamException(it)
                        }
                    }
                    // Mark the exception as handled
                    streamViewModel.handledException()
                }
            }
        }
    }

    /**
     * The delegate runs on every assignment, even of the same value, but not for the initial
     * false. Tablets ignore it; on phones true unlocks rotation and enables the listener, and
     * false disables it and pins the screen to user portrait.
     */
    private var isFullscreenEnabled: Boolean by Delegates.observable(false) { _, _, enable ->
        if(resources.isNotTablet) {
            if (enable) {
                playerViewModel.orientationLock?.enable()
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                playerViewModel.orientationLock?.disable()
                requireActivity().requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            }
        }
    }

    /**
     * Returns early while there is no view or no player child, so a fullscreen change that arrives
     * too early is not applied later by this method.
     */
    private fun renderIsFullscreen(isFullscreen: Boolean) {
        Timber.d("renderIsFullscreen: $isFullscreen")
        if (currentFragment == null || view == null)
            return

        with(requireView()) {
            if (isFullscreen) {

                findViewById<FrameLayout>(R.id.streamInfoFragmentContainer).visibility = View.GONE


                // Fullscreen uses one of two layouts: with extra vertical space the player spans
                // the width and sits at the bottom, otherwise the container fills the height and
                // wraps its width.
                if (requireActivity().hasExtraVerticalScreenSpace()) {
                    // Extra vertical space: the player spans the full width,
                    // anchored to the bottom.

                    findViewById<ConstraintLayout>(R.id.streamContainer).run {
                        val parentLayoutParams =
                            layoutParams as FrameLayout.LayoutParams
                        parentLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                        parentLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
                        layoutParams = parentLayoutParams
                    }

                    findViewById<FrameLayout>(R.id.streamPlayerContainer).run {
                        val layoutParams =
                            layoutParams as ConstraintLayout.LayoutParams

                        layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                        // A height of 0 is match-constraint, so the height comes from the
                        // constraints rather than from the content.
                        layoutParams.height = 0

                        // Overwrites the tablet caps that the non-fullscreen branch sets from
                        // tabletMaxWidth and tabletMaxHeight.
                        if (resources.isTablet) {
                            layoutParams.matchConstraintMaxWidth =
                                ConstraintLayout.LayoutParams.MATCH_PARENT
                            layoutParams.matchConstraintMaxHeight =
                                ConstraintLayout.LayoutParams.MATCH_PARENT
                        }

                        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        // Clearing the end anchor leaves the player pinned to start and bottom
                        // only.
                        layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        this.layoutParams = layoutParams
                    }
                } else {
                    findViewById<ConstraintLayout>(R.id.streamContainer).run {
                        val parentLayoutParams =
                            layoutParams as FrameLayout.LayoutParams
                        parentLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
                        parentLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                        layoutParams = parentLayoutParams
                    }

                    findViewById<FrameLayout>(R.id.streamPlayerContainer).run {
                        val layoutParams =
                            layoutParams as ConstraintLayout.LayoutParams

                        // Match-constraint width between start and end, while the height fills the
                        // container that now matches the parent's height.
                        layoutParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                        layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT

                        if (resources.isTablet) {
                            layoutParams.matchConstraintMaxWidth =
                                ConstraintLayout.LayoutParams.MATCH_PARENT
                            layoutParams.matchConstraintMaxHeight =
                                ConstraintLayout.LayoutParams.MATCH_PARENT
                        }

                        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        this.layoutParams = layoutParams
                    }
                }

            } else {
                // Leaving fullscreen shows the info panel again and restores a full-width
                // container that wraps its height.
                findViewById<FrameLayout>(R.id.streamInfoFragmentContainer).visibility = View.VISIBLE

                findViewById<ConstraintLayout>(R.id.streamContainer).run {
                    val parentLayoutParams =
                        layoutParams as FrameLayout.LayoutParams
                    parentLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                    parentLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
                    layoutParams = parentLayoutParams
                }

                findViewById<FrameLayout>(R.id.streamPlayerContainer).run {
                    val layoutParams =
                        layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT

                    if (resources.isTablet) {
                        // On tablets a width of 0 lets the player stretch between its anchors only
                        // up to tabletMaxWidth, and its height is capped at tabletMaxHeight;
                        // phones simply fill the width.
                        layoutParams.width = 0
                        layoutParams.matchConstraintMaxWidth = tabletMaxWidth
                        layoutParams.matchConstraintMaxHeight = tabletMaxHeight
                    } else {
                        layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                    }

                    layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    // Drops the bottom anchor that both fullscreen layouts set.
                    layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    this.layoutParams = layoutParams
                }
            }
        }
    }
    /**
     * Makes the missing-title analytics report fire once per run of blank titles.
     */
    private var analyticsFeedErrorAlreadyCalled = false

    /**
     * Example: the sequence blank, blank, "Match", blank reports on the first blank, stays quiet
     * on the second, resets on "Match", and reports again on the last blank.
     */
    private fun renderStreamInfo(onNowProgram: ScheduledProgramJson?) {

        // Default title
        var title = resources.getString(R.string.stream_title_placeholder)
        if (!onNowProgram?.title.isNullOrBlank()) {
            title = onNowProgram!!.title!!
            analyticsFeedErrorAlreadyCalled = false
        } else {
            // report the error once until a title is loaded again
            if (!analyticsFeedErrorAlreadyCalled && !scheduleViewModel.analyticsIgnoreOnNowLoadException) {
                analyticsFeedErrorAlreadyCalled = true
                PlayerAnalytics.Stream.Feed.reportErrorLoadOnNow(
                    AppStateService.appState
                )
            }
        }

        // The title is always pushed, whether it is the placeholder or a real one, and flair may
        // be null.
        streamViewModel.updateLiveTitle(title, onNowProgram?.flair)
    }


    private fun handleStreamException(e: StreamException) {
        val type = ExceptionViewType.fromException(e)

        // Launched in the view's scope, so the dialog is not shown if the view is destroyed before
        // the coroutine runs.
        viewLifecycleOwner.lifecycleScope.launch {
            ExceptionDialog(type, e.message).show(
                parentFragmentManager,
                "dialog"
            )
        }

        if (e is StreamException.ConcurrencyViolationException) {
            // Uses the main activity's scope so the score change is not cancelled together with
            // this fragment's view.
            mainActivity.lifecycleScope.launch {
                feedbackService.adjustScore(requireActivity(), FeedbackMetricVideo.EXCEPTION_CONCURRENCY)
            }
        }
    }

    private fun showStaticPlayer() {
        // Replaces only when the child is missing or not static, so repeated Starting or Stopped
        // states do not recreate the placeholder.
        if (currentFragment == null || currentFragment !is StaticStreamFragment)
            childFragmentManager.beginTransaction()
                .replace(R.id.streamPlayerContainer, StaticStreamFragment(), TAG_STATIC_FRAGMENT)
                .commitNow()
    }

    private fun showLivePlayer(liveStreamInfo: StreamInfo.Live, isAutoplay: Boolean) {
        val bundle = Bundle().apply {
            putParcelable(ARG_STREAM_INFO, liveStreamInfo)
            // The autoplay flag goes only to the live player; the VOD bundle carries no such flag.
            putBoolean("com.velbelix.sportsnet.LiveStreamFragment.autoplay", isAutoplay)
        }

        // If a live player is already shown, only its arguments are replaced and the same instance
        // is kept; any other child is replaced by a new CampFragment.
        if (currentFragment?.tag == TAG_LIVE_FRAGMENT)
            currentFragment?.arguments = bundle
        else
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.streamPlayerContainer,
                    CampFragment().apply { arguments = bundle },
                    TAG_LIVE_FRAGMENT
                )
                .commitNow()
    }

    private fun showVodPlayer(vodStreamInfo: StreamInfo.VodPlaylist) {
        val bundle = Bundle().apply { putParcelable(ARG_STREAM_INFO, vodStreamInfo) }

        // Same rule as the live case: an existing VOD player keeps its instance and only gets the
        // new playlist arguments.
        if (currentFragment?.tag == TAG_VOD_FRAGMENT)
            currentFragment?.arguments = bundle
        else
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.streamPlayerContainer,
                    CampFragment().apply { arguments = bundle },
                    TAG_VOD_FRAGMENT
                )
                .commitNow()
    }
}
