/*
 * Keeps the current stream and DRM config, delivers events to registered listeners, and polls the
 * playback position. playStream stores both configs, resets the start detector, hands playback to
 * the subclass's doPlayStream, publishes EventPlayStream and starts the position loop. publish
 * stamps each event with current player metrics and delivers it on the main thread. The loop is a
 * self-reposting Runnable that publishes EventPositionChanged; when manual start tracking is on, a
 * listener on those events publishes EventVideoStarted once playback moves forward.
 */
package com.quaradex.camp.common

import android.os.Handler
import android.os.Looper
import com.quaradex.android.util.TwcLog
import com.quaradex.camp.common.Event.EventPlayStream
import com.quaradex.camp.common.Event.EventPositionChanged
import com.quaradex.camp.common.Event.EventRegistry
import com.quaradex.camp.common.Event.EventVideoStarted

abstract class AbstractCampPlayer : CampPlayerWithAds {

    @Volatile override var stream: CampStream? = null
    /**
     * Yields an empty string when no stream is set.
     */
    override fun getStreamUrl(): String = stream?.url ?: ""

    @Volatile
    var drmConfig: CampDRM? = null
        protected set

    private val registry = EventRegistry()
    override val eventPublisher: EventPublisher get() = registry

    private val mHandler = Handler(Looper.getMainLooper())

    private val metricsTracker = CampMetricsTracker(this)

    /**
     * Checked by the tracker on every run; once stopPositionTracker clears it, a run already in
     * progress does not post again.
     */
    private var positionTrackerRunning = false
    private val videoStartedDetector = VideoStartedDetector()

    override val availableInterval: CampInterval get() = CampInterval(0, 0)

    init {
        // Filtered to POSITION_CHANGED, so the detector only sees the tracker's polls.
        if (shouldUseManualPlayStartTracking()) {
            addListener(videoStartedDetector, Event.Type.POSITION_CHANGED)
        }
    }

    override fun release() {
        stopPositionTracker()
    }

    override fun playStream(campStream: CampStream, campDrmConfig: CampDRM?) {
        this.stream = campStream
        this.drmConfig = campDrmConfig
        // Reset before playback so a new stream needs fresh forward progress before
        // EventVideoStarted is published again.
        videoStartedDetector.reset()
        doPlayStream(campStream, campDrmConfig)
        publish(EventPlayStream())
        // Skipped while the loop is running, so repeated playStream calls don't post a second
        // tracker runnable.
        if (!positionTrackerRunning) startPositionTracking()
    }

    override fun addListener(campListener: AbstractCampListener, vararg filter: Event.Type) {
        registry.add(campListener, filter)
    }

    override fun removeListener(campListener: AbstractCampListener) {
        registry.remove(campListener)
    }

    override fun setSubscribedTags(vararg tagArray: String) {}

    override fun publish(event: Event) {
        event.setBitRate(bitRateBitsPerSecond)
        event.setPlayRate(event.playRate)
        event.setBufferStartPositionMsec(bufferStartPositionMsec)
        event.setBufferEndPositionMsec(bufferEndPositionMsec)
        event.setBuffering(isBuffering)
        event.setDroppedFrameCount(droppedFrameCount)
        event.setContentPlayedMsec(metricsTracker.contentPlayedMsec)
        event.setTotalBufferingTimeMsec(metricsTracker.totalBufferingTimeMsec)
        event.setSeekableInterval(availableInterval)

        // Listeners run synchronously when already on the main looper; otherwise the event is
        // posted to mHandler and delivered after publish returns.
        val looper = Looper.myLooper()
        if (looper != null && looper == Looper.getMainLooper()) {
            registry.publish(event)
        } else {
            TwcLog.w(LOG_TAG, "publish() not called on main thread, using handler")
            mHandler.post {
                registry.publish(event)
            }
        }
    }


    override fun startPositionTracking() {
        TwcLog.i(LOG_TAG, "startPositionTracking()")
        positionTrackerRunning = true
        startPositionTracker()
    }

    override fun stopPositionTracking() {
        TwcLog.i(LOG_TAG, "stopPositionTracking()")
        stopPositionTracker()
    }

    private fun startPositionTracker() {
        if (!positionTrackerRunning) {
            return
        }

        // The delay is 100 ms while manual start tracking is on and the start is still unreported,
        // otherwise 1000 ms.
        mHandler.postDelayed(
                positionTracker,
                if (shouldUseManualPlayStartTracking() && !videoStartedDetector.isVideoStartedReported) // if feature active, poll more often until the start is reported to avoid missing video started time
                    PRE_START_TRACK_INTERVAL
                else
                    POST_START_TRACK_INTERVAL)
    }

    private fun stopPositionTracker() {
        if (!positionTrackerRunning) {
            return
        }

        positionTrackerRunning = false

        mHandler.removeCallbacks(positionTracker)
    }

    // a single Runnable instance so that removeCallbacks can cancel the pending post
    private val positionTracker = Runnable {
        // Each run publishes the current position and then reposts itself through
        // startPositionTracker.
        val positionMsec = positionMsec

        publish(EventPositionChanged(positionMsec))

        startPositionTracker()
    }

    private inner class VideoStartedDetector : AbstractCampListener() {

        var isVideoStartedReported = false
            private set

        private var previousPositionMsec: Long = 0
        private var forwardProgressCount = 0

        fun reset() {
            previousPositionMsec = 0
            isVideoStartedReported = false
            forwardProgressCount = 0
        }

        override fun onPositionChanged(event: EventPositionChanged) {
            if (isVideoStartedReported) {
                return
            }

            // Only increases are counted, and a stall or a backward seek does not reset the count.
            // Example: from 0, polls of 0, 100 and 200 give counts 0, 1 and 2, so
            // EventVideoStarted fires at 200.
            if (event.positionMsec > previousPositionMsec) {
                forwardProgressCount++
            }

            previousPositionMsec = event.positionMsec

            if (forwardProgressCount > 1) {
                // once onPositionChanged has reported forward progress more than once, assume the video has started
                publish(EventVideoStarted(event.positionMsec))
                isVideoStartedReported = true
            }
        }
    }

    companion object {

        private val LOG_TAG = AbstractCampPlayer::class.java.simpleName

        private val PRE_START_TRACK_INTERVAL = 100L
        private val POST_START_TRACK_INTERVAL = 1000L
    }

    /**
     * Subclass hook that starts playback; it is called after stream and drmConfig are set and
     * before EventPlayStream is published.
     */
    abstract fun doPlayStream(campStream: CampStream, campDrmConfig: CampDRM?)

}
