package com.quaradex.camp.common

import android.view.View
import com.google.android.exoplayer2.analytics.AnalyticsListener

/**
 * This represents the low level video player. Typically, a CampPlayerWithAds will be what's used to playback streams.
 */
interface CampPlayer {
    /**
     * A getter for getting the player view.
     * @return the currently used player View.
     */
    val view: View

    /**
     * A getter for getting the player name, for instance, "Siren"
     * @return a string for the player name.
     */
    val playerName: String

    /***
     * Determines whether current video is playing, paused, or stopped.
     */
    val isVideoPaused: Boolean
    /**
     * Paused and playing are separate flags; both false means the video is stopped.
     */
    val isVideoPlaying: Boolean

    /**
     * Whether second audio program is on
     */
    val isSapOn: Boolean

    /**
     * Turn on and off Second Audio Program audio
     */
    fun setSapOn(enabled: Boolean)

    /**
     * Whether the current stream has SAP
     */
    fun currentStreamHasSap(): Boolean

    /***
     * Plays any arbitrary video stream.
     * @param campStream The stream to play, which also includes the url of the stream and a start time.
     * @param campDrmConfig The drm configuration.
     */
    fun playStream(campStream: CampStream, campDrmConfig: CampDRM?)

    /**
     * A getter for getting the drop frame count since the start of the current stream.
     * @return number of frames that have been dropped since the current playback session was started.
     */
    val droppedFrameCount: Long

    /**
     * A getter for getting the most recently received play head position
     * @return the current position in milliseconds.
     */
    val positionMsec: Long

    /**
     * A getter for getting the most recently received play head position
     * @return The current interval. The earliest instant is when the video started and the latest
     * instant is the live point.
     */
    val availableInterval: CampInterval

    /**
     * A getter for getting the duration of the current stream
     */
    val durationMsec: Long

    /**
     * Pauses the transfer of data.
     */
    fun pausePlayback()

    /**
     * Resumes the transfer of data.
     */
    fun resumePlayback()

    /**
     * Releases the player.
     */
    fun release()

    /**
     * A call you would make to adjust the play head of any stream.
     * If your content has Server Side Ads then the player will guard against position changes
     * that would skip an ad.
     * @param positionMsec The position to start playing at in essentially wall clock time.
     */
    fun setPositionMsec(positionMsec: Long)

    /**
     * A getter for whether the player is in an ABR Stream skipping state
     * @return true when ABR is in the process of seeking, false otherwise.
     */
    val isBuffering: Boolean

    /**
     * Allows the changing of video ccc to a given player volume.
     * @param newVolume The new volume we want to set the player to.
     */
    fun setPlayerVolume(newVolume: Int)

    /**
     * Closed caption style and on/off state are set independently, so changing the style does not
     * enable captions.
     */
    val campCCStyle: CampCCStyle
    fun isCCEnabled(): Boolean
    fun setCCEnabled(enabled: Boolean)
    fun setCampCCStyle(ccStyleAttrs: CampCCStyle)

    /**
     * Sets the tags used by the player to filter out events from the VastEventsParser
     * @param tagArray is a list of tag values used by the VastEventsParser to parse events from
     * the avail
     */
    fun setSubscribedTags(vararg tagArray: String)

    /**
     * Stops the current stream if any.
     */
    fun stopVideo()

    /**
     * Starts a thread that will keep track of the playback state of the current stream.
     */
    fun startPositionTracking()

    /**
     * Stops listening to playback state.
     */
    fun stopPositionTracking()

    /**
     * Filter lists the event types this listener should receive.
     */
    fun addListener(campListener: AbstractCampListener, vararg filter: Event.Type)

    fun removeListener(campListener: AbstractCampListener)

    /**
     * Caps video to standard definition until clearVideoSizeConstraints removes the limit.
     */
    fun setMaxVideoSizeSD()

    fun clearVideoSizeConstraints()

    val bitRateBitsPerSecond: Long

    /**
     * Returns the number of milliseconds of video currently buffered
     * @return number of milliseconds of video from current position in buffer
     */
    val currentBufferingDuration: Long

    /**
     * A getter for getting the start position of the buffer
     * @return The start position in milliseconds.
     */
    val bufferStartPositionMsec: Long

    /**
     * A getter for getting the end position of the buffer
     * @return The end position in milliseconds.
     */
    val bufferEndPositionMsec: Long

    /**
     * Whether play start must be tracked manually rather than reported by the player itself.
     */
    fun shouldUseManualPlayStartTracking(): Boolean

    fun publish(event: Event)

    val eventPublisher: EventPublisher

    fun addAnalyticsListener(listener: AnalyticsListener?)

    fun removeAnalyticsListener(playerLogger: Any?)

    /**
     * Clears drm state so the next playStream sets it up again.
     */
    fun resetDRM()

    val isMuted: Boolean

    fun mute()

    fun unMute()

    /**
     * Null when no stream has been played.
     */
    val stream: CampStream?

    fun getPlayRate(): Float

    /**
     * Null when there is no current stream url.
     */
    fun getStreamUrl(): String?
}
