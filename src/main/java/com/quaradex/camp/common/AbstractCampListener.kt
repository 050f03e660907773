package com.quaradex.camp.common

import com.quaradex.camp.common.Event.EventAdvertising
import com.quaradex.camp.common.Event.EventBandwidthMeterUpdate
import com.quaradex.camp.common.Event.EventBitRateChange
import com.quaradex.camp.common.Event.EventBuffering
import com.quaradex.camp.common.Event.EventDrmSessionEstablished
import com.quaradex.camp.common.Event.EventDrmSessionManagerError
import com.quaradex.camp.common.Event.EventEndOfContent
import com.quaradex.camp.common.Event.EventFrameDrops
import com.quaradex.camp.common.Event.EventHardwareDecoderInitFailed
import com.quaradex.camp.common.Event.EventLoadCompleted
import com.quaradex.camp.common.Event.EventLoadInfo
import com.quaradex.camp.common.Event.EventNonFatalPlayerError
import com.quaradex.camp.common.Event.EventPlayRateChanged
import com.quaradex.camp.common.Event.EventPlayStream
import com.quaradex.camp.common.Event.EventPlayerError
import com.quaradex.camp.common.Event.EventPlayerLoadError
import com.quaradex.camp.common.Event.EventPositionChanged
import com.quaradex.camp.common.Event.EventSeekCompleted
import com.quaradex.camp.common.Event.EventSeekStarted
import com.quaradex.camp.common.Event.EventTimedMetaData
import com.quaradex.camp.common.Event.EventVideoInitialized
import com.quaradex.camp.common.Event.EventVideoInitializing
import com.quaradex.camp.common.Event.EventVideoOpened
import com.quaradex.camp.common.Event.EventVideoSizeChanged
import com.quaradex.camp.common.Event.EventVideoStarted
import com.quaradex.camp.common.Event.EventVideoStopped

/**
 * Every handler defaults to a no-op, so a subclass overrides only the events it cares about.
 */
abstract class AbstractCampListener {

    enum class BufferingEventType {
        BUFFERING_START, BUFFERING_COMPLETE
    }

    /**
     * Catch-all hook taking the base Event type; which handlers the registry actually calls is
     * decided by the EventRegistry dispatch.
     */
    open fun onEvent(event: Event) {}
    /**
     * Seek start and completion arrive as separate events, so a subclass can bracket a seek
     * between them.
     */
    open fun onSeekStarted(event: EventSeekStarted) {}
    open fun onSeekCompleted(event: EventSeekCompleted) {}

    // Provides the latest bit rate (as of the time of the event).  Value is in bits per second.
    open fun onBitRateChange(event: EventBitRateChange) {}

    // Provides current play position for any item currently playing on any stream.
    open fun onPositionChanged(event: EventPositionChanged) {}

    // Provides information about the current playrate of the player.
    // Play rate is on the same scale as MediaController implementations (0 = paused, 1 = normal speed, > 1 = fast forward, < 0 rewinding).
    open fun onPlayRateChanged(event: EventPlayRateChanged) {}

    // Provides bandwidth meter updates.
    open fun onBandwidthMeterUpdate(event: EventBandwidthMeterUpdate) {}

    /**
     * Timed metadata carried inside the stream arrives here.
     */
    open fun onTimedMetaData(event: EventTimedMetaData) {}

    /**
     * Signals that a load has completed, separate from the video being initialized or started.
     */
    open fun onLoadCompleted(event: EventLoadCompleted) {}

    // Playback of this stream has begun.
    open fun onVideoInitialized(event: EventVideoInitialized) {}
    /**
     * Precedes onVideoInitialized for the same stream.
     */
    open fun onVideoInitializing(event: EventVideoInitializing) {}

    // The video is opened.  So asynchronous loading may still be going.
    open fun onVideoOpened(event: EventVideoOpened) {}

    /**
     * Reports a change in the decoded video dimensions.
     */
    open fun onVideoSizeChanged(event: EventVideoSizeChanged) {}

    // Provides any data associated with ad breaks and ads, including ads as well as ad breaks in the past to the end of the pods.
    open fun onAdEvent(event: EventAdvertising) {}

    // DRM information events
    open fun onDrmSessionEstablished(event: EventDrmSessionEstablished) {}
    /**
     * Counterpart to onDrmSessionEstablished, called when the DRM session manager reports a
     * failure.
     */
    open fun onDrmSessionManagerError(event: EventDrmSessionManagerError) {}

    // Open or firstFrameRendered event
    open fun onVideoStarted(event: EventVideoStarted) {}

    // the user punched out of the media
    open fun onVideoStopped(event: EventVideoStopped) {}

    // Buffering/rebuffering is in progress, or has completed.
    open fun onBuffering(event: EventBuffering) {}

    /**
     * Playback has reached the end of the content.
     */
    open fun onEndOfContent(event: EventEndOfContent) {}

    /**
     * Reports dropped video frames; the running count is also stamped on every published event.
     */
    open fun onFrameDrops(event: EventFrameDrops) {}

    /**
     * Reports an error while loading, kept apart from onPlayerError and onNonFatalPlayerError.
     */
    open fun onPlayerLoadError(event: EventPlayerLoadError) {}

    // The player reported a fatal exception.  More serious than EventNonFatalPlayerError but not catastrophic
    open fun onPlayerError(event: EventPlayerError) {}

    // the player encountered an error that may (or may not) compromise playback quality, but playback will continue
    open fun onNonFatalPlayerError(event: EventNonFatalPlayerError) {}

    // Hardware decoding has failed, but you can retrieve the stream as software only if you want to try
    open fun onHardwareDecoderInitFailure(event: EventHardwareDecoderInitFailed) {}

    // Load info events
    open fun onLoadInfoEvent(event: EventLoadInfo) {}

    // Fires when playStream starts a playback
    open fun onPlayStream(event: EventPlayStream) {}
}
