/*
 * Turns player lifecycle callbacks into named analytics events, each sent through a single
 * Quantum.track call with a string event name and, in most cases, a map of attribute keys to
 * values. The nested Linear and Vod objects are per-stream-type entry points. They either build
 * stream-specific attribute maps for selection and start, or forward to the shared top-level
 * functions with the matching StreamType. Those shared functions pick the event name with an
 * exhaustive when over StreamType, so each callback produces exactly one tracked event. No state
 * is kept between calls; the object holds only constant event names and a player-details string.
 */
package com.velbelix.lib.media.player.analytics

import android.net.Uri
import com.torlelor.asset.quantum.AnalyticsAPI
import com.torlelor.asset.quantum.Quantum
import com.velbelix.sportsnet.data.ScheduledProgramJson
import com.velbelix.sportsnet.data.StreamType
import kotlin.time.DurationUnit

@Suppress("unused", "MemberVisibilityCanBePrivate")
object QuantumVideoAnalytics {

    /**
     * Entry points for live channel playback; each wrapper pins StreamType.LINEAR so callers never
     * pass the type themselves.
     */
    object Linear {
        /**
         * Every program attribute is read through a safe call, so a null onNow still sends the
         * event: the TMS ids and call sign go out as null values, while the fixed DRM, entitlement
         * and format values are always included. The program TMS id is sent under both the program
         * and the guide key.
         */
        fun selectStream(onNow: ScheduledProgramJson?) {
            val eventData = mapOf(
                "ctntIdTmsProgramId" to onNow?.programTmsId,
                "tmsSeriesId" to onNow?.seriesTmsId,
                "ctntIdTmsGuideId" to onNow?.programTmsId,
                "ctntStrmDrmType" to "widevine",
                "ctntStrmEntitled" to true,
                "ctntStrmParntllyBlocked" to false,
                // TODO ctntStrmPgmrAssetId === onNow.id?
                "ctntStrmPgmrCallSign" to onNow?.title,
                "ctntStrmScrubbingCapability" to "none",
                // TODO what are other formats?
                "ctntStrmingFormat" to "dash",
                "ctntStrmCCCapable" to true,
                "devicePlayerDetails" to hackPlayerDetails,
                // TODO cntStrmCtntUri -- only use this in uriAcquired
            )
            // This literal is the same text as the private LINEAR_SELECT constant, so a rename
            // must change both places or the event name will split.
            Quantum.track("RegionalSportsNetwork_playbackSelect_linear", eventData)
        }

        /**
         * Success also requires a non-null uri; the shared onUriAcquired decides which event is
         * sent.
         */
        fun onUriAcquired(isSuccessful: Boolean, uri: Uri?) {
            onUriAcquired(StreamType.LINEAR, isSuccessful, uri)
        }

        /**
         * Forwards with StreamType.LINEAR, and the shared function always tags the exit as
         * user-triggered.
         */
        fun onExitBeforeStart() {
            onExitBeforeStart(StreamType.LINEAR)
        }

        fun onStreamFailed(reason: String) {
            onStreamFailed(StreamType.LINEAR, reason)
        }

        /**
         * Builds the same program attributes as selectStream and passes them as streamData, where
         * they are merged into the common start metrics. None of these keys match the common ones
         * (msgTriggeredBy, ctntStrmSapCapable, plbkBtRtCurrBtRtBps), so nothing is overwritten.
         */
        fun onStreamStart(currentBitrate: Int, onNow: ScheduledProgramJson?) {
            val extraData = mapOf(
                "ctntIdTmsProgramId" to onNow?.programTmsId,
                "tmsSeriesId" to onNow?.seriesTmsId, // TODO send this??
                "ctntIdTmsGuideId" to onNow?.programTmsId,
                "ctntStrmDrmType" to "widevine",
                "ctntStrmEntitled" to true,
                "ctntStrmParntllyBlocked" to false,
                // TODO ctntStrmPgmrAssetId === onNow.id?
                "ctntStrmPgmrCallSign" to onNow?.title,
                "ctntStrmScrubbingCapability" to "none",
                // TODO what are other formats?
                "ctntStrmingFormat" to "dash",
                "ctntStrmCCCapable" to true,
                "devicePlayerDetails" to hackPlayerDetails,
            )
            onStreamStart(StreamType.LINEAR, currentBitrate, extraData)
        }

        fun onStreamStop() {
            onStreamStop(StreamType.LINEAR)
        }
    }

    /**
     * Entry points for on-demand clips; unlike Linear it also tracks fast-forward and rewind, and
     * separates a user stop from a clip reaching its end.
     */
    object Vod {
        /**
         * Runtime is the clip duration cut to whole seconds, or null when duration is null; for
         * example, 90.7 seconds is sent as 90. Scrubbing is reported as all here, against none for
         * linear, and the bookmark position is always sent as 0.
         */
        fun selectStream(vod: com.velbelix.sportsnet.data.Vod) {
            val eventData = mapOf(
                "ctntDetailsRuntime" to vod.duration?.toInt(DurationUnit.SECONDS),
                "ctntDetailsTitle" to vod.title,
                // TODO this seems to be an asset id -- how is the req id returned from the stream?
                "ctntIdProviderAssetId" to vod.id,
                "ctntStrmEntitled" to true,
                "ctntStrmParntllyBlocked" to false,
                "ctntStrmScrubbingCapability" to "all",
                // TODO what are other formats?
                "ctntStrmingFormat" to "dash",
                // TODO bookmarking not yet implemented
                "ctntStrmBkmrkPosSec" to 0,
                "devicePlayerDetails" to hackPlayerDetails,
            )
            // Same text as the private VOD_SELECT constant; keep both in step.
            Quantum.track("RegionalSportsNetwork_playbackSelect_clipVod", eventData)
        }

        fun onUriAcquired(isSuccessful: Boolean, uri: Uri?) {
            onUriAcquired(StreamType.VOD, isSuccessful, uri)
        }

        fun onExitBeforeStart() {
            onExitBeforeStart(StreamType.VOD)
        }

        fun onStreamFailed(reason: String) {
            onStreamFailed(StreamType.VOD, reason)
        }

        /**
         * No streamData is passed, so a VOD start carries only the common metrics built in the
         * shared onStreamStart.
         */
        fun onStreamStart(currentBitrate: Int) {
            onStreamStart(StreamType.VOD, currentBitrate)
        }

        /**
         * Passing false tags the stop as user-triggered; onStreamEnd below passes true, so a clip
         * that plays to its end is sent under the same stop event but tagged as
         * application-triggered.
         */
        fun onStreamStop() {
            onStreamStop(StreamType.VOD, false)
        }

        fun onStreamEnd() {
            onStreamStop(StreamType.VOD, true)
        }

        /**
         * Positions are passed through unconverted under keys ending in Sec, and the scrub type
         * value separates this event's payload from rewind.
         */
        fun onFastForwardSelect(startScrubPosition: Int) {
            val eventData = mapOf(
                "msgTriggeredBy" to "user",
                "plbkTrickPlayScrubStartPosSec" to startScrubPosition,
                "plbkTrickPlayScrubType" to "fastForward",
            )
            // Same text as VOD_SELECT_FAST_FORWARD; keep both in step.
            Quantum.track("RegionalSportsNetwork_userSelects_fastForward_clipVOD", eventData)
        }

        /**
         * Deselect events carry start and end positions but no scrub type key, so only the event
         * name tells fast-forward from rewind.
         */
        fun onFastForwardDeselect(startScrubPosition: Int, endScrubPosition: Int) {
            val eventData = mapOf(
                "msgTriggeredBy" to "user",
                "plbkTrickPlayScrubStartPosSec" to startScrubPosition,
                "plbkTrickPlayScrubEndPosSec" to endScrubPosition,
            )
            Quantum.track("RegionalSportsNetwork_userDeselects_fastForward_clipVOD", eventData)
        }

        fun onRewindSelect(startScrubPosition: Int) {
            val eventData = mapOf(
                "msgTriggeredBy" to "user",
                "plbkTrickPlayScrubStartPosSec" to startScrubPosition,
                "plbkTrickPlayScrubType" to "rewind",
            )
            // Same text as VOD_SELECT_REWIND; keep both in step.
            Quantum.track("RegionalSportsNetwork_userSelects_rewind_clipVOD", eventData)
        }

        fun onRewindDeselect(startScrubPosition: Int, endScrubPosition: Int) {
            val eventData = mapOf(
                "msgTriggeredBy" to "user",
                "plbkTrickPlayScrubStartPosSec" to startScrubPosition,
                "plbkTrickPlayScrubEndPosSec" to endScrubPosition,
            )
            // Same text as VOD_DESELECT_REWIND; keep both in step.
            Quantum.track("RegionalSportsNetwork_userDeselects_rewind_clipVOD", eventData)
        }
    }

    /**
     * Success needs both the flag and a non-null uri, so isSuccessful true with a null uri is
     * still reported as the failure event. Only success adds the uri string under ctntStrmCtntUri;
     * a failure sends msgTriggeredBy alone.
     */
    fun onUriAcquired(streamType: StreamType, isSuccessful: Boolean, uri: Uri?) {
        val commonEventData = mapOf(
            "msgTriggeredBy" to "application",
        )
        val success = isSuccessful && uri != null
        val eventType = when (streamType) {
            StreamType.LINEAR -> if (success)
                LINEAR_URI_ACQUIRED else LINEAR_URI_FAILED
            StreamType.VOD -> if (success)
                VOD_URI_ACQUIRED else VOD_URI_FAILED
        }
        if (success) {
            // The uri!! cannot throw here because success already required uri != null.
            val extraData = commonEventData + mapOf("ctntStrmCtntUri" to uri!!.toString())
            Quantum.track(eventType, extraData)
        } else {
            Quantum.track(eventType, commonEventData)
        }
    }

    fun onExitBeforeStart(streamType: StreamType) {
        val eventType = when (streamType) {
            StreamType.LINEAR -> LINEAR_EXIT_BEFORE_START
            StreamType.VOD -> VOD_EXIT_BEFORE_START
        }
        val eventData = mapOf("msgTriggeredBy" to "user")
        Quantum.track(eventType, eventData)
    }

    /**
     * The reason string is sent unchanged as appErrorCode, tagged as application-triggered.
     */
    fun onStreamFailed(streamType: StreamType, reason: String) {
        val eventType = when (streamType) {
            StreamType.LINEAR -> LINEAR_FAIL
            StreamType.VOD -> VOD_FAIL
        }
        val eventData = mapOf(
            "msgTriggeredBy" to "application",
            "appErrorCode" to reason
        )
        Quantum.track(eventType, eventData)
    }

    /**
     * The common metrics are built in a mutable map, then putAll copies streamData in, so a key
     * present in both would take the streamData value. With null streamData (the default) only the
     * common metrics go out. For example, a VOD start at 3000000 bps sends msgTriggeredBy
     * application, ctntStrmSapCapable false and plbkBtRtCurrBtRtBps 3000000.
     */
    fun onStreamStart(streamType: StreamType, currentBitrate: Int, streamData: Map<String, Any?>? = null) {
        val eventType = when (streamType) {
            StreamType.LINEAR -> LINEAR_START
            StreamType.VOD -> VOD_START
        }
        val commonMetrics = mutableMapOf<String, Any?>(
            // TODO msgTriggeredBy => which party instigates a message to start the stream? e.g. application for ad start/stop, user for pause/play
            "msgTriggeredBy" to "application",
            // TODO ctntStrmSapCapable => SAP?  secondary audio programming.  e.g.  bi-lingual broadcast.
            "ctntStrmSapCapable" to false,
            "plbkBtRtCurrBtRtBps" to currentBitrate,
        )
        if (streamData != null) {
            commonMetrics.putAll(streamData)
        }
        Quantum.track(eventType, commonMetrics)
    }

    /**
     * The byApplication default of false means callers that omit it, such as Linear.onStreamStop,
     * report a user-triggered stop.
     */
    fun onStreamStop(streamType: StreamType, byApplication: Boolean = false) {
        val eventType = when (streamType) {
            StreamType.LINEAR -> LINEAR_STOP
            StreamType.VOD -> VOD_STOP
        }
        // TODO msgTriggeredBy => which party instigates a message to stop the video?  e.g. application for ad start/stop, user for pause/play
        val metrics = mapOf("msgTriggeredBy" to if (byApplication) "application" else "user")
        Quantum.track(eventType, metrics)
    }

    /**
     * Buffering events are tracked with the event name only, without an attribute map; isBuffering
     * chooses the start or stop name.
     */
    fun onStreamBuffering(streamType: StreamType, isBuffering: Boolean) {
        when (streamType) {
            StreamType.LINEAR -> if (isBuffering) {
                Quantum.track(LINEAR_BUFFERING_START)
            } else {
                Quantum.track(LINEAR_BUFFERING_STOP)
            }
            StreamType.VOD -> if (isBuffering) {
                Quantum.track(VOD_BUFFERING_START)
            } else {
                Quantum.track(VOD_BUFFERING_STOP)
            }
        }
    }

    /**
     * Pause and unpause share one user-triggered map, and isPaused alone picks the event name.
     */
    fun onStreamPaused(streamType: StreamType, isPaused: Boolean) {
        val eventData = mapOf("msgTriggeredBy" to "user")
        when (streamType) {
            StreamType.LINEAR -> if (isPaused) {
                Quantum.track(LINEAR_PAUSED, eventData)
            } else {
                Quantum.track(LINEAR_UNPAUSED, eventData)
            }
            StreamType.VOD -> if (isPaused) {
                Quantum.track(VOD_PAUSED, eventData)
            } else {
                Quantum.track(VOD_UNPAUSED, eventData)
            }
        }
    }

    /**
     * The bitrate goes under the same plbkBtRtCurrBtRtBps key that onStreamStart uses, so start
     * and later shifts report the rate under one attribute.
     */
    fun onBitrateUpshift(streamType: StreamType, bitrate: Int) {
        val metrics = mapOf("plbkBtRtCurrBtRtBps" to bitrate)
        when (streamType) {
            StreamType.LINEAR -> Quantum.track(LINEAR_BITRATE_UPSHIFT, metrics)
            StreamType.VOD -> Quantum.track(VOD_BITRATE_UPSHIFT, metrics)
        }
    }

    /**
     * Same payload shape as onBitrateUpshift; only the event name differs.
     */
    fun onBitrateDownshift(streamType: StreamType, bitrate: Int) {
        val metrics = mapOf("plbkBtRtCurrBtRtBps" to bitrate)
        when (streamType) {
            StreamType.LINEAR -> Quantum.track(LINEAR_BITRATE_DOWNSHIFT, metrics)
            StreamType.VOD -> Quantum.track(VOD_BITRATE_DOWNSHIFT, metrics)
        }
    }

    /**
     * Event names come in LINEAR and VOD pairs, and the shared functions map StreamType to one
     * name of each pair. The selection and trick-play names also appear as literals in the nested
     * objects, so an edit here must be repeated there.
     */
    private const val LINEAR_SELECT = "RegionalSportsNetwork_playbackSelect_linear"
    private const val VOD_SELECT = "RegionalSportsNetwork_playbackSelect_clipVod"

    private const val LINEAR_URI_ACQUIRED = "RegionalSportsNetwork_streamUriAcquiredSuccessful_Linear"
    private const val VOD_URI_ACQUIRED = "RegionalSportsNetwork_streamUriAcquiredSuccessful_clipVOD"
    private const val LINEAR_URI_FAILED = "RegionalSportsNetwork_streamUriAcquiredFailure_Linear"
    private const val VOD_URI_FAILED = "RegionalSportsNetwork_streamUriAcquiredFailure_clipVOD"

    private const val LINEAR_EXIT_BEFORE_START = "RegionalSportsNetwork_playbackExitBeforeStart_linear_byUser"
    private const val VOD_EXIT_BEFORE_START = "RegionalSportsNetwork_playbackExitBeforeStart_vodClip_byUser"

    private const val LINEAR_FAIL = "RegionalSportsNetwork_playbackFailure_Linear"
    private const val VOD_FAIL = "RegionalSportsNetwork_playbackFailure_clipVOD"

    private const val LINEAR_START = "RegionalSportsNetwork_playbackStart_Linear"
    private const val VOD_START = "RegionalSportsNetwork_playbackStart_clipVOD"
    private const val LINEAR_STOP = "RegionalSportsNetwork_playbackStop_Linear"
    private const val VOD_STOP = "RegionalSportsNetwork_playbackStop_clipVOD"

    private const val LINEAR_BUFFERING_START = "RegionalSportsNetwork_bufferingStart_linear"
    private const val VOD_BUFFERING_START = "RegionalSportsNetwork_bufferingStart_clipVOD"

    private const val LINEAR_BUFFERING_STOP = "RegionalSportsNetwork_bufferingStop_linear"
    private const val VOD_BUFFERING_STOP = "RegionalSportsNetwork_bufferingStop_clipVOD"

    private const val LINEAR_PAUSED = "RegionalSportsNetwork_playbackPause_linear"
    private const val VOD_PAUSED = "RegionalSportsNetwork_playbackPause_clipVOD"

    private const val LINEAR_UNPAUSED = "RegionalSportsNetwork_playbackUnpause_linear"
    private const val VOD_UNPAUSED = "RegionalSportsNetwork_playbackUnpause_clipVOD"

    private const val LINEAR_BITRATE_UPSHIFT = "RegionalSportsNetwork_playbackBitRateUpshift_linear"
    private const val VOD_BITRATE_UPSHIFT = "RegionalSportsNetwork_playbackBitRateUpshift_clipVOD"

    private const val LINEAR_BITRATE_DOWNSHIFT = "RegionalSportsNetwork_playbackBitRateDownshift_linear"
    private const val VOD_BITRATE_DOWNSHIFT = "RegionalSportsNetwork_playbackBitRateDownshift_clipVOD"

    private const val VOD_SELECT_FAST_FORWARD = "RegionalSportsNetwork_userSelects_fastForward_clipVOD"
    private const val VOD_SELECT_REWIND = "RegionalSportsNetwork_userSelects_rewind_clipVOD"

    private const val VOD_DESELECT_FAST_FORWARD = "RegionalSportsNetwork_userDeselects_fastForward_clipVOD"
    private const val VOD_DESELECT_REWIND = "RegionalSportsNetwork_userDeselects_rewind_clipVOD"

    /**
     * Sent as devicePlayerDetails by Linear.selectStream, Linear.onStreamStart and
     * Vod.selectStream. It is a fixed string, not read from the running player.
     */
    const val hackPlayerDetails = "ExoCampPlayerV2 2.2.1"
}
