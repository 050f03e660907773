/*
 * Listens to ExoPlayer analytics callbacks and writes one TwcLog line per event, each tagged with
 * the DRM security level and the playback position. State, track and format changes log at info
 * level; dropped frames, load errors and DRM errors at warning level; player errors at error
 * level. Track changes also read the track selector's current parameters, so the log shows the
 * limits the selection was made under.
 */
package com.velbelix.exoplayer

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.quaradex.android.util.TwcLog
import java.io.IOException

/**
 * Logs the player's state, track, format, load, frame-drop and DRM events with the current DRM
 * security level and the track selector's constraints.
 */
internal class PlayerLogger(
    private val trackSelector: ExoPlayerTrackSelector,
    private val securityLevel: () -> String
) : AnalyticsListener {
    private val log = TwcLog.Logger("PlayerLogger")

    /**
     * securityLevel is a function called again for each event, so a change of DRM level shows in
     * later lines; the prefix looks like "@<level> 1500ms".
     */
    private fun prefix(eventTime: AnalyticsListener.EventTime) = "@${securityLevel()} ${eventTime.currentPlaybackPositionMs}ms"

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        log.i(prefix(eventTime), "state", state)
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        val params = trackSelector.parameters
        // Logs the first format of each selection and skips null slots, so a group with no
        // selection adds nothing to the list.
        val selected = (0 until trackSelections.length).mapNotNull { trackSelections[it]?.getFormat(0)?.let { f -> Format.toLogString(f) } }
        log.i(prefix(eventTime), "tracks", selected, "maxVideo", "${params.maxVideoWidth}x${params.maxVideoHeight}",
                "maxBitrate", params.maxVideoBitrate, "maxFrameRate", params.maxVideoFrameRate)
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        log.i(prefix(eventTime), "video format", Format.toLogString(format))
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        // elapsedMs is the span over which droppedFrames were counted, as ExoPlayer reports it.
        log.w(prefix(eventTime), "dropped frames", droppedFrames, "in", elapsedMs, "ms")
    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        // The error is logged as its string without a stack trace, and wasCanceled marks loads
        // that ended by cancellation.
        log.w(prefix(eventTime), "load error", loadEventInfo.uri, error.toString(), "canceled", wasCanceled)
    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
        log.w(prefix(eventTime), "drm error", error)
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: ExoPlaybackException) {
        log.e(prefix(eventTime), "player error", error)
    }
}
