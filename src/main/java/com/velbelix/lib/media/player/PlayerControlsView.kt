/*
 * A ConstraintLayout overlay for a media player that inflates its control layout and keeps the
 * title, pause/play, fullscreen, caption, mute, loading and seek-bar views in step with a set of
 * observable properties. Setting a property updates the views at once, and user clicks flip the
 * matching property and then report the new value through a callback the host assigns. Showing and
 * hiding go through a single Handler: show schedules a delayed hide unless given a null timeout,
 * and every hide call first clears anything pending. In fullscreen the view also shows or hides
 * the system UI and trims the window insets around a 16:9 area.
 */
package com.velbelix.lib.media.player

import android.content.Context
import android.graphics.Insets
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.TimeBar
import com.velbelix.lib.common.animateHide
import com.velbelix.lib.common.getActivity
import com.velbelix.lib.common.hasExtraVerticalScreenSpace
import com.velbelix.lib.common.hideSystemUi
import com.velbelix.lib.common.isScreenReaderOn
import com.velbelix.lib.common.requireActivity
import com.velbelix.lib.common.screenSize
import com.velbelix.lib.common.showSystemUi
import com.velbelix.sportsnet.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round
import kotlin.properties.Delegates
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Controls that overlay things like title, pause button & seek bar for the player
 */
class PlayerControlsView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs),
    Player.EventListener {

    /**
     * VISIBILITY_TIMEOUT is the delay before controls auto-hide. DURATION_TEXT_FORMAT pads to at
     * least two digits, so 125 seconds renders as "02:05" and 6000 seconds as "100:00".
     */
    companion object {
        val VISIBILITY_TIMEOUT = 3.seconds
        val POSITION_UPDATE_INTERVAL = 200.milliseconds
        val DURATION_TEXT_FORMAT = "%02d:%02d"
    }

    // Seek bar
    var isSeekBarScrubbing = false
        /**
         * Only the seek-bar scrub listener changes this flag: true from scrub start to scrub stop,
         * including canceled scrubs.
         */
        private set

    /**
     * While true, show returns at once and a delayed hide is not scheduled, but an immediate
     * hide(null) still runs.
     */
    var visibilityHiddenWithLock = false
    // Fullscreen
    var isFullscreen: Boolean by Delegates.observable(false) { _, _, isFullscreen ->
        if (isVisible) {
            // Visibility is re-applied so the title and system UI match the new mode, and a paused
            // player keeps its controls up with no timeout.
            if (isPaused) show(timeout = null) else show(timeout = VISIBILITY_TIMEOUT)
        } else {
            hide(hideDelay = null)
        }
        if (isFullscreen) {
            findViewById<ImageView>(R.id.streamFullscreenButton).setImageResource(R.drawable.ic_small_screen)
        } else {
            findViewById<ImageView>(R.id.streamFullscreenButton).setImageResource(R.drawable.ic_expand)
            // Leaving fullscreen restores the system UI and zeroes the padding that
            // fitsSystemWindows may have applied from the fullscreen insets.
            requireActivity().showSystemUi(drawOverApp = false)
            val paddingLeft = 0
            val paddingTop = 0
            val paddingRight = 0
            val paddingBottom = 0
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
    }
    /**
     * Called only from the button click, after isFullscreen has flipped; setting isFullscreen in
     * code does not call it.
     */
    var onFullscreenToggled: (Boolean) -> Unit = { fullscreenEnabled -> Unit }

    // Visibility
    private val hideHandler = Handler()

    // Title
    var titleIconResourceId: Int? = R.drawable.ic_oval
        set(value) {
            // The new icon is applied only while the icon is visible; otherwise it waits until
            // isTitleIconVisible is next set to true.
            field = value
            if (isTitleIconVisible) {
                // Re-fire the delegate so the new icon is applied
                isTitleIconVisible = true
            }
        }
    /**
     * The icon is drawn as the title's left compound drawable; a null titleIconResourceId clears
     * it even when visibility is requested.
     */
    var isTitleIconVisible: Boolean by Delegates.observable(false) { _, _, titleIconVisible ->
        val iconResourceId = titleIconResourceId
        if (titleIconVisible && iconResourceId != null) {
            findViewById<TextView>(R.id.streamTitleText)
                .setCompoundDrawablesWithIntrinsicBounds(iconResourceId, 0, 0, 0)
        } else {
            findViewById<TextView>(R.id.streamTitleText)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    // Pause/play
    var isPaused: Boolean by Delegates.observable(false) { _, _, paused ->
        if (paused) {
            // Paused: the screen may sleep, the button offers "play", and show(null) keeps the
            // controls up by cancelling any pending hide. Playing: the opposite, with the controls
            // fading after VISIBILITY_TIMEOUT. Delegates.observable runs this on every assignment,
            // even of the same value.
            setKeepScreenOn(false)
            findViewById<ImageView>(R.id.streamPausePlayButton).setImageResource(R.drawable.ic_play)
            findViewById<ImageView>(R.id.streamPausePlayButton).setContentDescription(resources.getString(R.string.acc_player_play))
            show(null)
        } else {
            setKeepScreenOn(true)
            findViewById<ImageView>(R.id.streamPausePlayButton).setImageResource(R.drawable.ic_pause)
            findViewById<ImageView>(R.id.streamPausePlayButton).setContentDescription(resources.getString(R.string.acc_player_pause))
            hide(VISIBILITY_TIMEOUT)
        }
    }
    /**
     * Receives the new isPaused value after a user click on the pause/play button.
     */
    var onPauseToggled: (Boolean) -> Unit = { isPaused -> Unit }
    /**
     * Besides toggling the bar and the duration row, this flag decides whether show() brings the
     * duration row back.
     */
    var isSeekBarEnabled: Boolean by Delegates.observable(false) { _, _, seekBarVisible ->
        if (seekBarVisible) {
            findViewById<LinearLayout>(R.id.streamDurationContainer).isVisible = true
            findViewById<DefaultTimeBar>(R.id.streamSeekBar).isEnabled = true
            findViewById<DefaultTimeBar>(R.id.streamSeekBar).addListener(seekBarScrubListener)
        } else {
            findViewById<LinearLayout>(R.id.streamDurationContainer).isVisible = false
            findViewById<DefaultTimeBar>(R.id.streamSeekBar).isEnabled = false
            findViewById<DefaultTimeBar>(R.id.streamSeekBar).removeListener(seekBarScrubListener)
        }
    }
    /**
     * Receives the scrubbed position in milliseconds, only for scrubs that end without being
     * canceled.
     */
    var onSeekBarScrubbedTo: (Long) -> Unit = { scrubbedPosition -> Unit }
    /**
     * Called with true when a scrub starts and false when it stops, canceled or not.
     */
    var onIsSeekBarScrubbing: (Boolean) -> Unit = { isScrubbing -> Unit }
    /**
     * The position text follows the thumb during a scrub; the player is told only at the end,
     * through onSeekBarScrubbedTo.
     */
    private val seekBarScrubListener = object : TimeBar.OnScrubListener {
        override fun onScrubStart(timeBar: TimeBar, position: Long) {
            isSeekBarScrubbing = true
            findViewById<TextView>(R.id.streamPositionText).text = formatDuration(position.milliseconds)
            onIsSeekBarScrubbing(isSeekBarScrubbing)
        }

        override fun onScrubMove(timeBar: TimeBar, position: Long) {
            findViewById<TextView>(R.id.streamPositionText).text = formatDuration(position.milliseconds)
        }

        override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
            isSeekBarScrubbing = false
            if (!canceled) onSeekBarScrubbedTo(position)
            onIsSeekBarScrubbing(isSeekBarScrubbing)
        }
    }

    // Closed captions
    var areClosedCaptionsEnabled by Delegates.observable(false) { _, _, ccEnabled ->
        if (ccEnabled) {
            findViewById<ImageView>(R.id.streamClosedCaptionButton).setImageResource(R.drawable.ic_cc_active)
            findViewById<ImageView>(R.id.streamClosedCaptionButton)
                .setContentDescription(resources.getString(R.string.acc_player_cc_on))
        } else {
            findViewById<ImageView>(R.id.streamClosedCaptionButton)
                .setImageResource(R.drawable.ic_cc_disabled)
            findViewById<ImageView>(R.id.streamClosedCaptionButton)
                .setContentDescription(resources.getString(R.string.acc_player_cc_off))
        }
    }
    /**
     * Receives the new caption state after a user click; setting areClosedCaptionsEnabled in code
     * does not call it.
     */
    var onClosedCaptionsToggled: (Boolean) -> Unit = { isEnabled -> Unit }

    // Volume
    var onMuteToggled: (Boolean) -> Unit = { isMuted -> Unit }

    // Accessibility
    private val accActionShowText: String by lazy {
        // Resolved on first use, which is the first accessibility node-info request.
        resources.getString(R.string.acc_player_controls_action_show)
    }
    private val accActionHideText: String by lazy {
        resources.getString(R.string.acc_player_controls_action_hide)
    }

    /**
     * Inflation attaches the layout to this view, so every findViewById below and in the property
     * observers depends on it having run first.
     */
    init {
        // Set up the view layout
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.stream_controls_view, this, true)

        // Prepare controls for accessibility
        isClickable = true
        // With this set, the super call in onApplyWindowInsets pads the view by whatever insets it
        // is handed.
        fitsSystemWindows = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = resources.getString(R.string.acc_player_controls)

        // Set up button listeners
        findViewById<ImageView>(R.id.streamPausePlayButton).setOnClickListener {
            isPaused = !isPaused
            onPauseToggled(isPaused)
        }

        findViewById<ImageView>(R.id.streamFullscreenButton).setOnClickListener {
            isFullscreen = !isFullscreen
            onFullscreenToggled(isFullscreen)
        }

        findViewById<ImageView>(R.id.streamClosedCaptionButton).setOnClickListener {
            areClosedCaptionsEnabled = !areClosedCaptionsEnabled
            onClosedCaptionsToggled(areClosedCaptionsEnabled)
        }

        findViewById<ImageView>(R.id.streamMuteButton).setOnClickListener {
            // isMuted mirrors the mute button's visibility, so this click hides the button and
            // reports false to the host.
            isMuted = false
            onMuteToggled(isMuted)
        }

        // Update the scrub bar accessibility delegate
        findViewById<DefaultTimeBar>(R.id.streamSeekBar).accessibilityDelegate =
            object : AccessibilityDelegate() {
                // Dropping these events means seek-bar position changes do not produce
                // content-changed announcements; all other event types go through the default
                // handling.
                override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent?) {
                    // Skip content-changed events coming from the seek bar
                    if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                        return
                    }

                    super.onInitializeAccessibilityEvent(host, event)
                }
            }
    }

    /**
     * This member shadows the androidx View.isVisible extension, so inside this class isVisible
     * means "the shade background is visible", not this view's own visibility.
     */
    val isVisible: Boolean
        get() = findViewById<View>(R.id.streamShadeBackground).isVisible

    /**
     * Shows the controls; with a non-null timeout they hide again after [VISIBILITY_TIMEOUT].
     */
    fun show(timeout: Duration?) {
        // The title is shown only in fullscreen. Alpha is reset along with visibility because
        // hiding goes through animateHide. A caption button left GONE through
        // isClosedCaptionButtonVisible stays GONE.
        Timber.v("showControls: $timeout")
        if(visibilityHiddenWithLock) return
        if (isFullscreen) {
            getActivity(this)?.showSystemUi(drawOverApp = true)
            findViewById<TextView>(R.id.streamTitleText).setAlpha(1f)
            findViewById<TextView>(R.id.streamTitleText).setVisibility(VISIBLE)
        } else {
            findViewById<TextView>(R.id.streamTitleText).setVisibility(GONE)
        }
        findViewById<View>(R.id.streamShadeBackground).setAlpha(1f)
        findViewById<ImageView>(R.id.streamFullscreenButton).setAlpha(1f)
        findViewById<ImageView>(R.id.streamPausePlayButton).setAlpha(1f)
        findViewById<View>(R.id.streamShadeBackground).setVisibility(VISIBLE)
        findViewById<ImageView>(R.id.streamFullscreenButton).setVisibility(VISIBLE)
        findViewById<ImageView>(R.id.streamPausePlayButton).setVisibility(VISIBLE)
        if (findViewById<ImageView>(R.id.streamClosedCaptionButton).visibility != GONE) {
            findViewById<ImageView>(R.id.streamClosedCaptionButton).setAlpha(1f)
            findViewById<ImageView>(R.id.streamClosedCaptionButton).setVisibility(VISIBLE)
        }
        if (isSeekBarEnabled) {
            findViewById<LinearLayout>(R.id.streamDurationContainer).setAlpha(1f)
            findViewById<LinearLayout>(R.id.streamDurationContainer).setVisibility(VISIBLE)
        }
        // Only null versus non-null matters: show(10.seconds) still hides after
        // VISIBILITY_TIMEOUT, while null cancels any pending hide so the controls stay up.
        if (timeout != null) hide(VISIBILITY_TIMEOUT) else hideHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Hides the controls after [hideDelay], or right away when it is null.
     * Delayed hiding is skipped while a screen reader is on.
     */
    fun hide(hideDelay: Duration?) {
        // Clearing first keeps at most one hide pending, so repeated calls restart the countdown
        // instead of stacking.
        hideHandler.removeCallbacksAndMessages(null)
        // With a screen reader on, timed hides are skipped entirely; the controls then go away
        // only through hide(null), for example a tap via performClick.
        if (context.isScreenReaderOn() && hideDelay != null) return
        if (hideDelay != null) {
            if (visibilityHiddenWithLock) return
            hideHandler.postDelayed({ hideControlsAndSystemUi() }, hideDelay.inWholeMilliseconds)
        } else {
            hideControlsAndSystemUi()
        }
    }

    /**
     * The system UI is hidden only in fullscreen, matching show(), which shows it only in
     * fullscreen.
     */
    private fun hideControlsAndSystemUi() {
        if (isFullscreen) {
            getActivity(this)?.hideSystemUi()
        }
        animateHideControls()
    }

    /**
     * The finish callback is attached to the duration row's animation only, and no caller in this
     * class passes one.
     */
    private fun animateHideControls(onAnimationFinished: () -> Unit = {}) {
        animateHide(findViewById<View>(R.id.streamShadeBackground))
        animateHide(findViewById<ImageView>(R.id.streamFullscreenButton))
        if (findViewById<ImageView>(R.id.streamClosedCaptionButton).visibility != GONE) {
            animateHide(findViewById<ImageView>(R.id.streamClosedCaptionButton))
        }
        animateHide(findViewById<ImageView>(R.id.streamPausePlayButton))
        animateHide(findViewById<TextView>(R.id.streamTitleText))
        animateHide(findViewById<LinearLayout>(R.id.streamDurationContainer), onAnimationFinished)
    }

    /**
     * A tap toggles the controls; when it brings them back while paused, there is no timeout, so
     * they stay until the next tap.
     */
    override fun performClick(): Boolean {
        super.performClick()
        if (isVisible) {
            hide(hideDelay = null)
        } else if (isPaused) {
            show(timeout = null)
        } else {
            show(timeout = VISIBILITY_TIMEOUT)
        }
        return true
    }

    var title: String
        get() = findViewById<TextView>(R.id.streamTitleText).text as String
        set(value) {
            findViewById<TextView>(R.id.streamTitleText).text = value
        }

    /**
     * The property has no state of its own and reads and writes the progress circle's visibility.
     */
    var isLoading: Boolean
        get() = findViewById<ProgressBar>(R.id.streamLoadingCircle).isVisible
        set(value) {
            findViewById<ProgressBar>(R.id.streamLoadingCircle).isVisible = value
        }

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        // Applies only in fullscreen with system insets present; otherwise the insets are consumed
        // below.
        val modifiedInsets: WindowInsets? = if (isFullscreen && insets != null && insets.hasSystemWindowInsets()) {
            val screenSize = requireActivity().screenSize
            val screenWidth = screenSize.x
            val screenHeight = screenSize.y
            val left = insets.systemWindowInsetLeft
            val right = insets.systemWindowInsetRight
            val top = insets.systemWindowInsetTop
            val bottom = insets.systemWindowInsetBottom
            // When hasExtraVerticalScreenSpace() is true, the screen width is kept and the height
            // derived at 9/16; otherwise the height is kept and the width derived at 16/9.
            val deviceNatural = requireActivity().hasExtraVerticalScreenSpace()

            // Size of a 16:9 area fitted to the screen
            val fullWidth = if (deviceNatural) {
                screenWidth
            } else {
                round(screenHeight * 16 / 9.0).toInt()
            }
            val fullHeight = if (deviceNatural) {
                round(screenWidth * 9 / 16.0).toInt()
            } else {
                screenHeight
            }

            // Reduce each side's insets by half of the difference to the screen size
            val (leftInset, rightInset) = if (fullWidth + left + right >= screenWidth) {
                // Worked case: screen 2000x1080, not natural, left inset 100. fullWidth =
                // round(1080*16/9.0) = 1920, and 1920+100 >= 2000, so overlap = 80/2 = 40 and the
                // left inset becomes 60. If the sum is below the screen size, both insets drop to
                // 0.
                val horizontalOverlap = abs(fullWidth - screenWidth) / 2
                Pair(
                    max(0, left - horizontalOverlap),
                    max(0, right - horizontalOverlap)
                )
            } else {
                Pair(0, 0)
            }
            val (topInset, bottomInset) = if (fullHeight + top + bottom >= screenHeight) {
                // Integer division halves the overlap, and max(0, …) stops either inset from going
                // negative when the overlap exceeds it.
                val verticalOverlap = abs(fullHeight - screenHeight) / 2
                Pair(
                    max(0, top - verticalOverlap),
                    max(0, bottom - verticalOverlap)
                )
            } else {
                Pair(0, 0)
            }
            // API 29 and later rebuild the insets through WindowInsets.Builder; older versions use
            // replaceSystemWindowInsets with the same four values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val insetsWithoutCutout = Insets.of(leftInset, topInset, rightInset, bottomInset)
                WindowInsets.Builder(insets).setSystemWindowInsets(insetsWithoutCutout).build()
            } else {
                insets.replaceSystemWindowInsets(
                    leftInset,
                    topInset,
                    rightInset,
                    bottomInset
                )
            }
        } else {
            // Otherwise consume the system window insets completely
            insets?.consumeSystemWindowInsets()
        }
        // The super call receives the trimmed or consumed insets, so any fitsSystemWindows padding
        // uses those values rather than the raw ones.
        return super.onApplyWindowInsets(modifiedInsets)
    }

    /**
     * The text shows minutes:seconds, and the time bar takes the same duration in milliseconds.
     */
    fun renderDuration(duration: Duration) {
        findViewById<TextView>(R.id.streamDurationText).text = formatDuration(duration)
        findViewById<DefaultTimeBar>(R.id.streamSeekBar).setDuration(duration.inWholeMilliseconds)
    }

    /**
     * Formats the duration as minutes and seconds.
     */
    private fun formatDuration(duration: Duration): String {
        // Minutes are total whole minutes, not wrapped at 60, so 3725 seconds gives "62:05"; the
        // seconds are the remainder after whole minutes.
        return String.format(
            DURATION_TEXT_FORMAT,
            duration.inWholeMinutes.toInt(),
            duration.inWholeSeconds.toInt() % 60
        )
    }

    /**
     * bufferedPosition is in milliseconds, and null leaves the bar's buffered mark where it was.
     */
    fun renderDurationPosition(position: Duration, bufferedPosition: Long?) {
        findViewById<TextView>(R.id.streamPositionText).text = formatDuration(position)
        findViewById<DefaultTimeBar>(R.id.streamSeekBar).setPosition(position.inWholeMilliseconds)
        if (bufferedPosition != null) {
            findViewById<DefaultTimeBar>(R.id.streamSeekBar).setBufferedPosition(bufferedPosition)
        }
    }

    /**
     * Setting false makes the button GONE, which show() and animateHideControls then skip, so it
     * stays hidden across show and hide cycles.
     */
    var isClosedCaptionButtonVisible: Boolean
        get() = findViewById<ImageView>(R.id.streamClosedCaptionButton).isVisible
        set(value) {
            findViewById<ImageView>(R.id.streamClosedCaptionButton).isVisible = value
        }

    /**
     * True shows the mute button; a click on it sets this back to false.
     */
    var isMuted: Boolean
        get() = findViewById<ImageView>(R.id.streamMuteButton).isVisible
        set(value) {
            findViewById<ImageView>(R.id.streamMuteButton).isVisible = value
        }

    /**
     * After a click, a coroutine in the enclosing fragment's view-lifecycle scope waits 500 ms,
     * then re-focuses this view; findFragment throws if the view is not inside a fragment.
     */
    override fun onPopulateAccessibilityEvent(event: AccessibilityEvent?) {
        super.onPopulateAccessibilityEvent(event)
        if (event?.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            // Move accessibility focus back to the controls after a short delay
            findFragment<Fragment>().viewLifecycleOwner.lifecycleScope.launch {
                delay(500)
                ensureActive()
                this@PlayerControlsView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            }
        }
    }

    /**
     * The click action's label reflects what a click would do now, based on the shade-background
     * check in isVisible.
     */
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(info)
        info ?: return

        // Label the click action by whether it hides or shows the controls
        if (isVisible) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.id, accActionHideText))
        } else {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.id, accActionShowText))
        }
    }

}
