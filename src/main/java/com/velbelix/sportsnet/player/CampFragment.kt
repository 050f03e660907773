/*
 * Plays either a live stream or a VOD playlist through an ExoCampPlayerV2 and wires a
 * PlayerControlsView and several activity-shared view models to it. onCreate reads the StreamInfo
 * argument and builds the stream, the DRM config and the player. onCreateView adds the player
 * view, an ads layout for playlists and the controls. onViewCreated hooks up the control callbacks
 * and observers, then launches playStream once the view is started. Player listeners are attached
 * in onStart and removed in onStop, which also closes analytics and stops the video; the player is
 * released in onDestroy. For playlists, end of content moves vodPlayingIndex forward, rebuilds the
 * stream config and plays again.
 */
package com.velbelix.sportsnet.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.adobe.marketing.mobile.MediaTracker
import com.velbelix.exoplayer.ExoCampPlayerV2
import com.velbelix.lib.common.isNotNullAndIsActive
import com.velbelix.lib.common.isScreenReaderOn
import com.velbelix.lib.common.isTablet
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.lib.media.player.PlayerControlsView
import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.FeedbackMetricVideo
import com.velbelix.sportsnet.data.ScheduledProgramJson
import com.velbelix.sportsnet.data.StreamInfo
import com.velbelix.sportsnet.data.Vod
import com.velbelix.sportsnet.feedback.FeedbackService
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.other.MirroringService
import com.velbelix.sportsnet.settings.DevSettings
import com.velbelix.sportsnet.stream.ads.FreeWheelAdsInteractor
import com.velbelix.sportsnet.stream.live.getCampConfig
import com.velbelix.sportsnet.stream.live.getCampDrm
import com.velbelix.sportsnet.stream.live.getCampStreamConfig
import com.velbelix.sportsnet.viewmodel.PlayerViewModel
import com.velbelix.sportsnet.viewmodel.ScheduleViewModel
import com.velbelix.sportsnet.viewmodel.StreamViewModel
import com.velbelix.sportsnet.viewmodel.VodFeedViewModel
import com.quaradex.camp.common.AbstractCampListener
import com.quaradex.camp.common.CampDRM
import com.quaradex.camp.common.CampPlayerException
import com.quaradex.camp.common.CampStream
import com.quaradex.camp.common.Event
import com.quaradex.camp.common.isMediaDrmStateException
import java.net.CookieHandler
import java.net.CookieManager
import kotlin.time.DurationUnit
import kotlin.math.min
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber
import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IAdInstance
import tv.freewheel.ad.interfaces.IConstants

class CampFragment : Fragment() {

    companion object {
        /**
         * Bundle key read in onCreate; when true and a screen reader is on, the controls start
         * muted, and the flag also goes to the live analytics session.
         */
        const val ARG_STREAM_AUTOPLAY = "com.velbelix.sportsnet.LiveStreamFragment.autoplay"

        const val vodQuarterPercentage = 0.25f
        const val vodHalfPercentage = 0.5f
        const val vodMostPercentage = 0.75f

        /**
         * How long after a scrub ends buffering must still be ongoing before
         * feedbackStartBufferingDelay reports VOD_BUFFER.
         */
        val feedbackBufferDelay = 5.toDuration(DurationUnit.SECONDS)
    }

    internal val networkService: NetworkService by inject()
    internal val feedbackService: FeedbackService by inject()
    private val mirroringService: MirroringService by inject()

    /**
     * The activity-scoped view model gets the host's networkExceptionHandler, so the cast requires
     * the host activity to be a MainActivity or it throws ClassCastException.
     */
    private val scheduleViewModel: ScheduleViewModel by sharedViewModel {
        parametersOf((requireActivity() as MainActivity).networkExceptionHandler)
    }

    private val streamViewModel: StreamViewModel by sharedViewModel {
        parametersOf(
            MainConfig.vodStreamUrl,
            MainConfig.concurrencyEnforced,
            (requireActivity() as MainActivity).networkExceptionHandler
        )
    }

    internal val playerViewModel: PlayerViewModel by sharedViewModel {
        parametersOf(requireActivity().resources.isTablet)
    }

    private val vodFeedViewModel: VodFeedViewModel by sharedViewModel {
        parametersOf(
            (requireActivity() as MainActivity).networkExceptionHandler
        )
    }

    // VARS
    private lateinit var playerContainer: FrameLayout
    /**
     * Created in onCreate and released in onDestroy, so it outlives any one view; onCreateView
     * adds its view to each new container.
     */
    internal lateinit var campPlayer: ExoCampPlayerV2
    private lateinit var campStream: CampStream
    private lateinit var campDRM: CampDRM
    internal lateinit var playerControls: PlayerControlsView
    /**
     * Parsed from the arguments in onCreate; whether it is a VodPlaylist decides live or VOD
     * behaviour throughout the fragment.
     */
    internal lateinit var streamInfo: StreamInfo
    private var autoPlay = false
    /**
     * Player position in milliseconds captured when a scrub begins, later sent as startPosition
     * when the scrub lands.
     */
    private var seekbarScrubStart = 0
    internal var isPlayingAd = false
    internal var isBuffering = false
    /**
     * Becomes true only after feedbackBufferDelay has passed since a scrub ended, and is reset to
     * false on every scrub state change.
     */
    internal var feedbackBufferingDelayed = false
    private var seekBarPositionJob: Job? = null
    private var feedbackBufferingDelayJob: Job? = null
    internal var adContext: IAdContext? = null //for calls to freewheel api
    /**
     * Index into vodList of the item now playing; playNextVod is the only place here that changes
     * it.
     */
    internal var vodPlayingIndex = 0
    internal var adCountdownJob: Job? = null
    /**
     * Reset to all false each time playStream starts a VOD item.
     */
    internal var didCountPercentage = Triple(false, false, false)

    internal var analyticsTracker: MediaTracker? = null
    internal var analyticsPlayheadJob: Job? = null
    internal var analyticsPlayingTickerJob: Job? = null
    internal var analyticsPlayerStarted: Boolean? = null
    internal lateinit var adsInteractor: FreeWheelAdsInteractor

    /**
     * Keeps the controls' paused and loading state in step with player events and moves playlists
     * forward at end of content.
     */
    private val campCallbacks = object : AbstractCampListener() {

        override fun onPlayStream(event: Event.EventPlayStream) {
            // Controls are only touched while a view exists, since playerControls belongs to the
            // view created in onCreateView.
            if (view != null) {
                playerControls.isPaused = false
            }
        }

        override fun onPlayRateChanged(event: Event.EventPlayRateChanged) {
            if (view != null) {
                // A play rate of 0 is shown as paused; any other rate is shown as playing.
                playerControls.isPaused = event.playRate == 0f
            }
        }

        override fun onVideoStopped(event: Event.EventVideoStopped) {
            playerControls.isPaused = true
        }

        override fun onBuffering(event: Event.EventBuffering) {
            playerControls.isLoading = event.bufferingEventType == BufferingEventType.BUFFERING_START
        }

        // Live streams ignore end of content. In a playlist of three items, the ends of items 0
        // and 1 call playNextVod, while the end of item 2 clears vodPlaying, completes and ends
        // the analytics session and stops the stream.
        override fun onEndOfContent(event: Event.EventEndOfContent) {
            if (streamInfo is StreamInfo.VodPlaylist) {
                if (vodPlayingIndex == (streamInfo as StreamInfo.VodPlaylist).vodList.lastIndex) {
                    vodFeedViewModel.vodPlayingMutable.value = null
                    if (analyticsTracker != null) {
                        analyticsTracker?.trackComplete()
                        analyticsTracker?.trackSessionEnd()
                        analyticsTracker = null
                    }
                    streamViewModel.stopStream()
                } else {
                    playNextVod()
                }
            }
        }
    }

    /**
     * Logs every player error and forwards it to analytics; playlists may switch to a WebView
     * player.
     */
    private val campExceptionListener = object : AbstractCampListener() {

        override fun onPlayerError(event: Event.EventPlayerError) {
            val t = event.exception
            Timber.e(t)
            analyticsTracker?.trackError(t.toString())

            if (streamInfo is StreamInfo.VodPlaylist) {

                // Fall back on a WebView player for 400 errors.
                when (event.exception.message == "Response code: 400") {
                    true -> {
                        // Every matching error creates and adds a new WebView on top of the player
                        // view.
                        webView = WebView(requireContext())
                        // MATCH_PARENT for both width and height, so the WebView covers the player.
                        playerContainer.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        webView.settings.javaScriptEnabled = true

                        // The id of the current playlist item is placed into the video source URL
                        // below.
                        val id = (streamInfo as StreamInfo.VodPlaylist).vodList[vodPlayingIndex].id
                        webView.loadDataWithBaseURL(
                            "https://video-site.example",
                                "<html><style> body { background-color: #000; } </style><body><video style=\"width:100%; height:100%;\" src=\"https://link.theplatform.com/s/ACCOUNT_ID/${id}?policy=POLICY_ID&format=redirect\" controls autoplay></video></body></html>",
                                "text/html; charset=utf-8",
                                "UTF-8",
                                null
                        )
                        // Returning here skips handleCampPlayerException, so the fallback page is
                        // not followed by the usual stream error handling.
                        return
                    }
                    false -> Unit
                }
            }

            // Media DRM state exceptions, and errors that are not CampPlayerException, are only
            // logged and tracked.
            if (!event.isMediaDrmStateException() && t is CampPlayerException) {
                streamViewModel.handleCampPlayerException(t)
            }
        }

        override fun onPlayerLoadError(event: Event.EventPlayerLoadError) {
            Timber.e("ResponseMessage: ${event.errorMessage}")
            analyticsTracker?.trackError(event.errorMessage)
        }

        override fun onDrmSessionManagerError(event: Event.EventDrmSessionManagerError) {
            Timber.e(event.exception)
            analyticsTracker?.trackError(event.exception.toString())
        }

        override fun onHardwareDecoderInitFailure(event: Event.EventHardwareDecoderInitFailed) {
            Timber.e(event.exception)
            analyticsTracker?.trackError(event.exception.toString())
        }

        // Holds the fallback WebView; as a lateinit, it is readable only after the first matching
        // error has assigned it.
        private lateinit var webView: WebView
    }

    //ads
    internal val adStartedCallback: (instance: IAdInstance) -> Unit = AdStartedCallback(this)

    internal val analyticsFreeWheel = CampFragmentAnalyticsFreeWheel(this)

    /**
     * Passes content playback state to the FreeWheel ad context; it is attached only for playlists
     * and does nothing while adContext is null.
     */
    private val campWithAdsListener = object : AbstractCampListener() {

        override fun onPlayStream(event: Event.EventPlayStream) {
            adContext?.setVideoState(IConstants.VideoState.PLAYING)
        }

        override fun onPlayRateChanged(event: Event.EventPlayRateChanged) {
            // Nonzero rates are not reported here; onPlayStream reports PLAYING instead.
            if (event.playRate == 0f) {
                adContext?.setVideoState(IConstants.VideoState.PAUSED)
            }
        }

        override fun onVideoStopped(event: Event.EventVideoStopped) {
            adContext?.setVideoState(IConstants.VideoState.COMPLETED)
        }
    }

    private val analyticsCampChronicle = CampFragmentAnalyticsCampChronicle(this)

    /**
     * Fragment Lifecycle & Helper Methods
     */

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key must match the one the creator of this fragment uses; the !! throws
        // NullPointerException if the argument is missing.
        streamInfo = requireArguments().getParcelable("com.velbelix.sportsnet.StreamFragment.streamInfo")!!
        campStream = getCampStreamConfig(streamInfo)
        campDRM = getCampDrm(streamInfo)

        autoPlay = requireArguments().getBoolean(ARG_STREAM_AUTOPLAY)

        // The player is built before any view exists, so that onCreateView can add
        // campPlayer.view.
        campPlayer = ExoCampPlayerV2(requireContext(), getCampConfig())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        playerContainer = inflater.inflate(
            R.layout.player_container,
            container,
            false
        ) as FrameLayout

        playerContainer.addView(campPlayer.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        //
        // Inflate ads container here if it is VOD.
        //

        if ((streamInfo is StreamInfo.VodPlaylist)) {
            // Inflated before the controls, so in the FrameLayout the controls are drawn above the
            // ads layout.
            inflater.inflate(R.layout.stream_ads, playerContainer, true)
        }

        //
        // Inflate controls whether it is LIVE or VOD.
        //

        inflater.inflate(
            R.layout.stream_controls_container,
            playerContainer,
            true
        )

        // The controls view comes from the layout inflated just above; it must exist before
        // onViewCreated uses playerControls.
        playerControls = playerContainer.findViewById(R.id.exo_controller_placeholder)

        return playerContainer
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //
        // Always keep the controls on screen while the stream is loading.
        //

        playerControls.visibility = View.VISIBLE

        //
        // Handle {Pause|Play} toggle.
        //

        playerControls.onPauseToggled = { willPause ->

            playerViewModel.onVideoPaused(willPause)

            if (willPause) {
                campPlayer.pausePlayback()
            } else {
                campPlayer.resumePlayback()
            }
        }

        //
        // Handle fullscreen mode toggle button.
        //

        playerControls.onFullscreenToggled = { isFullscreenActive ->

            // Send out VOD asset metadata when toggled (controls rendered), if it's VOD.
            if (streamInfo is StreamInfo.VodPlaylist) {

                playerViewModel.onFullscreenButtonClick(
                    fullscreen = isFullscreenActive,
                    vod = vodFeedViewModel.vodPlaying.value
                )

            } else {

                // It is LIVE stream.
                playerViewModel.onFullscreenButtonClick(
                    fullscreen = isFullscreenActive,
                    vod = null
                )
            }
        }

        //
        // Handle Closed Captioning toggle.
        //

        // Always show the CC Button.

        playerControls.isClosedCaptionButtonVisible = true
        // Applies the controls' current caption state to the player before any toggle arrives.
        campPlayer.setCCEnabled(playerControls.areClosedCaptionsEnabled)

        playerControls.onClosedCaptionsToggled = { enabled ->

            campPlayer.setCCEnabled(enabled)

            this.playerViewModel.playerAnalytics.reportClosedCaptionsToggle(enabled)
        }

        //
        // Handle user toggling "mute" button.
        //

        playerControls.onMuteToggled = { willMute ->
            if (willMute) {
                campPlayer.mute()
            } else {
                playerViewModel.playerAnalytics.reportMuteOff()
                campPlayer.unMute()
            }
        }

        //
        // Seek bar is enabled for VOD.
        //

        playerControls.isSeekBarEnabled = streamInfo is StreamInfo.VodPlaylist

        //
        // Handle user scrubbing the Vod SeekBar.
        //

        playerControls.onSeekBarScrubbedTo = { position ->

            campPlayer.setPositionMsec(position)

            analyticsTracker?.updateCurrentPlayhead(position.toDouble() / 1000)

            //

            playerViewModel.onSeekBarScrubbedTo(
                startPosition = seekbarScrubStart,
                endPosition = position.toInt()
            )
        }

        // Receives true when a scrub begins and false when it ends; the same flag goes to
        // trackSeek, and only the end of a scrub restarts the buffering feedback timer.
        playerControls.onIsSeekBarScrubbing = {
            if (it) {
                // Records where the scrub started so that onSeekBarScrubbedTo can report the jump
                // distance.
                seekbarScrubStart = campPlayer.positionMsec.toInt()
            }

            // Adobe Analytics
            analyticsTracker?.let { tracker ->
                with(PlayerAnalytics.Stream.Vod) {
                    tracker.trackSeek(
                        AppStateService.appState,
                        it
                    )
                }
            }

            feedbackBufferingDelayed = false

            if (! it) {
                // Restarts the timer, so buffering caused right after a seek is only scored if it
                // lasts beyond feedbackBufferDelay.
                feedbackStartBufferingDelay()
            }
        }

        streamViewModel.getStreamTitle().observe(viewLifecycleOwner, { titleSpec ->
            playerControls.title = titleSpec.first
        })

        // Sets the title immediately instead of waiting for the observer above to deliver the
        // current value once the view is started.
        streamViewModel.getStreamTitle().value?.let {
            playerControls.title = it.first
        }

        playerViewModel.isFullscreenObservable.observe(viewLifecycleOwner, { fullscreen ->
            renderIsFullscreen(fullscreen)
        })

        //
        // Initialize VOD ad interactor
        //

        if (streamInfo is StreamInfo.VodPlaylist) {
            // The host activity's flag chooses production or test ads.
            val isProduction = (requireActivity() as MainActivity).devAdsAreProduction
            // adsInteractor is lateinit and is created only for playlists, so live stream paths
            // must not read it.
            adsInteractor = FreeWheelAdsInteractor(
                context = requireContext(),
                useProductionAds = isProduction,
                analyticsFreeWheel = analyticsFreeWheel
            )
        }

        playerControls.show(PlayerControlsView.VISIBILITY_TIMEOUT)

        if (autoPlay && requireContext().isScreenReaderOn()) {
            playerControls.isMuted = true
        }

        // Runs once the view lifecycle reaches STARTED, after onStart has attached the player
        // listeners.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            playStream()
        }

        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            // Each value received from the mirroring broadcast restarts or unconstrains the stream
            // through renderIsMirroring.
            val channel = mirroringService.isMirroringBroadcast.openSubscription()
            while (isActive) {
                val isMirroring = channel.receive()
                // Stops before rendering if the coroutine was cancelled while it waited in
                // receive.
                ensureActive()
                renderIsMirroring(isMirroring)
            }
        }

        //
        // Present debug info, if requested.
        //

        playerViewModel.requestDebugBroadcast.value = false
        // The value is cleared before observing, so a stale true does not reopen the dialog, and
        // cleared again after showing, so each request shows one dialog.
        playerViewModel.requestDebugBroadcast.observe(viewLifecycleOwner, { present ->
            if (present) {
                DevSettings.BasicDialog(
                    dialogTitle = "Video Format",
                    dialogText = analyticsCampChronicle.videoFormat.toString()
                ).show(requireActivity().supportFragmentManager, "debug")

                playerViewModel.requestDebugBroadcast.value = false
            }
        })
    }

    override
    fun onStart() {

        super.onStart()

        // Force the default cookie manager to be initialized.
        validateCookieManager()

        // Listeners are added on every start and removed on every stop, so each one is attached
        // once per started period.
        campPlayer.addListener(campCallbacks)
        campPlayer.addListener(analyticsCampChronicle)
        campPlayer.addListener(campExceptionListener)

        if (streamInfo is StreamInfo.VodPlaylist) {
            campPlayer.addListener(campWithAdsListener)
        }

        // On the first start playStream has not run yet; on later starts this resumes the stream
        // stopped in onStop.
        campPlayer.resumePlayback()
    }

    override fun onStop() {
        campPlayer.removeListener(campCallbacks)
        campPlayer.removeListener(analyticsCampChronicle)
        campPlayer.removeListener(campExceptionListener)

        if (streamInfo is StreamInfo.VodPlaylist) {
            campPlayer.removeListener(campWithAdsListener)

            // Stopping a playlist clears vodPlaying and completes and ends the analytics session;
            // a live stream only ends it.
            vodFeedViewModel.vodPlayingMutable.value = null
            if (analyticsTracker != null) {
                analyticsTracker?.trackComplete()
                analyticsTracker?.trackSessionEnd()
                analyticsTracker = null
            }

        } else {
            if (analyticsTracker != null) {
                analyticsTracker?.trackSessionEnd()
                analyticsTracker = null
            }
        }

        // Stops the video, then reports to the view model that nothing is playing, at position 0.
        campPlayer.stopVideo()

        playerViewModel.onVideoPlaying(false, 0L)

        super.onStop()
    }

    override fun onDestroyView() {
        (view as? FrameLayout)?.removeAllViews()

        super.onDestroyView()
    }

    override fun onDestroy() {

        // Pairs with the player's creation in onCreate, so the player outlives view recreation
        // until the fragment itself is destroyed.
        campPlayer.release()

        super.onDestroy()
    }

    private fun renderIsFullscreen(isFullscreen: Boolean) {
        playerControls.isFullscreen = isFullscreen

        // If the stream is muted and entering fullscreen, unmute the stream.
        if (playerControls.isMuted && isFullscreen) {
            // Entering fullscreen always unmutes a muted stream, for example one muted by the
            // screen reader check at start.
            playerControls.isMuted = false
        }

        // While an ad is playing, the controls are hidden and locked hidden so fullscreen changes
        // cannot bring them back.
        if (isPlayingAd) {
            playerControls.visibilityHiddenWithLock = true
            playerControls.hide(null)
        }
    }

    private fun renderIsMirroring(isMirroring: Boolean) {

        // While mirroring, restart the stream limited to SD.
        with(campPlayer) {
            // Mirroring caps the video at SD and restarts the stream with the current config;
            // ending mirroring only clears the cap, with no restart.
            when (isMirroring) {
                true -> {
                    setMaxVideoSizeSD()
                    playStream(
                        campStream = campStream,
                        campDrmConfig = campDRM
                    )
                }
                else -> {
                    clearVideoSizeConstraints()
                }
            }
        }
    }

    internal suspend fun playStream() {
        // For playlists this renders the item's duration, restarts position tracking, resets the
        // progress flags and starts track handling before playback begins.
        if (streamInfo is StreamInfo.VodPlaylist) {
            (streamInfo as StreamInfo.VodPlaylist).vodList[vodPlayingIndex].duration?.also { durationMsec ->
                playerControls.renderDuration(durationMsec)
            }

            startTrackingPosition()
            didCountPercentage = Triple(false, false, false)

            (streamInfo as? StreamInfo.VodPlaylist)?.vodList?.get(vodPlayingIndex)?.let {
                onTrackUpdated(it)
            }

        } else {
            // Live streams open a new analytics session that carries the program currently on air.
            analyticsTracker = PlayerAnalytics.Stream.Live.trackSessionStart(
                appState = AppStateService.appState,
                autoPlay = autoPlay,
                currentLiveProgram = scheduleViewModel.onNowScheduledProgram.value as ScheduledProgramJson?
            )
        }

        // Starts playback last; for VOD, onTrackUpdated has already asked for a resume or started
        // pre-roll ads.
        campPlayer.playStream(
            campStream = campStream,
            campDrmConfig = campDRM
        )
    }

    /**
     * Vod Playlist
     */

    fun playNextVod() {

        // Moves to the next item and rebuilds the stream config for that index; the DRM config is
        // rebuilt from streamInfo alone.
        vodPlayingIndex++
        campStream = getCampStreamConfig(streamInfo, vodPlayingIndex)
        campDRM = getCampDrm(streamInfo)

        viewLifecycleOwner.lifecycleScope.launch { playStream() }
    }

    /**
     * Publishes the new item to the view models and controls, chooses pre-roll or direct playback,
     * then closes the previous analytics session and starts one for this item.
     */
    private fun onTrackUpdated(vod: Vod) {
        vodFeedViewModel.vodPlayingMutable.value = vod
        playerControls.title = vod.title
        streamViewModel.updateVodTitle(vod.title)

        // Update `streamViewModel` with the `Vod` being played.
        streamViewModel.playingVod = vod

        // With pre-roll enabled, playback is paused while ads are requested; otherwise it resumes
        // directly.
        if (MainConfig.vodPrerollEnabled) {
            playPreRollAds(vod)
        } else {
            campPlayer.resumePlayback()
        }

        if (analyticsTracker != null) {
            analyticsTracker?.trackComplete()
            analyticsTracker?.trackSessionEnd()
        }

        // viewLifecycleOwner throws IllegalStateException when there is no view, so the session is
        // only started while a view exists.
        if (view != null) {
            viewLifecycleOwner.lifecycleScope.launch {

                startVodSession(this@CampFragment, vod)
            }
        }
    }

    /**
     * Installs a java.net CookieManager as the process default only when none is set, and keeps
     * any existing handler.
     */
    private fun validateCookieManager() {

        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(CookieManager())
        }
    }

    private fun startTrackingPosition() {

        // Cancels any earlier tracking loop, so each playStream call leaves only one loop running.
        seekBarPositionJob?.cancel()

        val updateIntervalMsec = PlayerControlsView.POSITION_UPDATE_INTERVAL.inWholeMilliseconds
        seekBarPositionJob = viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            while (isActive) {
                // With a 250 ms interval, a position of 12,900 ms waits min(250, 100) = 100 ms and
                // 12,300 ms waits min(250, 700) = 250 ms, so updates line up with whole seconds.
                val positionMsec = campPlayer.positionMsec
                // Position is not redrawn during a scrub, so the thumb under the user's finger
                // does not jump back.
                if (!playerControls.isSeekBarScrubbing) {
                    playerControls.renderDurationPosition(
                        position = positionMsec.toDuration(DurationUnit.MILLISECONDS),
                        bufferedPosition = campPlayer.bufferEndPositionMsec,
                    )
                }
                // Wake up at the next whole second, or sooner if the update interval is shorter.
                delay(
                    min(updateIntervalMsec, 1000L - positionMsec % 1000L)
                )
            }
        }
    }

    /**
     * Pauses playback and runs the pre-roll ad request in the view's scope; the request is skipped
     * when there is no view.
     */
    private fun playPreRollAds(vod: Vod) {

        // Pause playback that resumed on playStream()
        campPlayer.pausePlayback()

        if (view != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                PreRollAdsRequest(this@CampFragment, vod).run()
            }
        }
    }

    /**
     * Keeps one timer at a time: any running timer is cancelled, and after feedbackBufferDelay the
     * flag is set and VOD_BUFFER is scored once if buffering is still under way.
     */
    internal fun feedbackStartBufferingDelay() {

        if (feedbackBufferingDelayJob.isNotNullAndIsActive()) {
            feedbackBufferingDelayJob?.cancel()
        }

        feedbackBufferingDelayJob = viewLifecycleOwner.lifecycleScope.launch {

            delay(feedbackBufferDelay.inWholeMilliseconds)

            // Stops here if the timer was cancelled during the delay, so a replaced timer never
            // sets the flag or scores.
            ensureActive()

            feedbackBufferingDelayed = true

            if (isBuffering) {
                feedbackService.adjustScore(requireActivity(), FeedbackMetricVideo.VOD_BUFFER)
            }
        }
    }
}
