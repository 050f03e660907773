/*
 * Reports player and app usage to analytics as Mobile Core actions and Adobe Media tracker events.
 * A PlayerAnalytics instance fetches a fresh AppState from its provider on each report and passes
 * it to helpers in the nested Stream objects. The instance also forwards pause, buffer and scrub
 * signals to QuantumVideoAnalytics, but only once streamType has been set. Each helper starts from
 * the context map that AppState.getDefaultContextData returns, adds its own keys, and sends the
 * result. The Live and Vod session starters suspend until a MediaTracker exists and return it with
 * its session already opened, so callers then pass that tracker to Ads and to trackSeek and
 * trackBuffer.
 */
package com.velbelix.lib.media.player.analytics

import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.Media
import com.adobe.marketing.mobile.MediaTracker
import com.adobe.marketing.mobile.MobileCore
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.put
import com.velbelix.lib.media.player.PlayerState
import com.velbelix.sportsnet.data.ScheduledProgramJson
import com.velbelix.sportsnet.data.StreamType
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The provider is invoked on every report rather than once at construction, so each event carries
 * the AppState current at that moment.
 */
class PlayerAnalytics(
    private val appStateProvider: () -> AppState
) {

    companion object {
        /**
         * Direction picks both the action name and the home_in_out text: toInHome = true sends
         * "outToInHome", false sends "inToOutOfHome".
         */
        fun reportInHomeTransition(appState: AppState, toInHome: Boolean) {
            val contextData = appState.getDefaultContextData()

            if (toInHome) {
                contextData["home_in_out"] = "out of home to in home"
                MobileCore.trackAction("outToInHome", contextData)
            } else {
                contextData["home_in_out"] = "in home to out of home"
                MobileCore.trackAction("inToOutOfHome", contextData)
            }

        }
    }

    /**
     * The private constructor means only the nested Live and Vod objects can extend Stream, so
     * trackSeek and trackBuffer are only in scope inside those objects or through a
     * with(Stream.Live) style receiver. Ads and Feed are plain nested objects and do not inherit
     * them.
     */
    abstract class Stream private constructor() {

        /**
         * Each call sends one edge, so true must be followed by false to close a seek span on the
         * tracker. Buffer spans work the same way below.
         */
        fun MediaTracker.trackSeek(appState: AppState, isSeeking: Boolean) {
            val contextData = appState.getDefaultContextData()

            if (isSeeking) {
                trackEvent(Media.Event.SeekStart, null, contextData)
            } else {
                trackEvent(Media.Event.SeekComplete, null, contextData)
            }
        }

        fun MediaTracker.trackBuffer(appState: AppState, isBuffering: Boolean) {
            val contextData = appState.getDefaultContextData()

            if (isBuffering) {
                trackEvent(Media.Event.BufferStart, null, contextData)
            } else {
                trackEvent(Media.Event.BufferComplete, null, contextData)
            }
        }

        object Live : Stream() {

            /**
             * Suspends until the Media SDK hands back a tracker through its callback. The session
             * is started on that tracker before the coroutine resumes, so the caller never
             * receives a tracker without an open session.
             */
            suspend fun trackSessionStart(appState: AppState, autoPlay: Boolean, currentLiveProgram: ScheduledProgramJson?) =
                suspendCancellableCoroutine<MediaTracker> { continuation ->

                    Media.createTracker(AdobeCallback { tracker ->
                        val contextData = appState.getDefaultContextData().apply {
                            // putAll runs after the defaults are built, so any default key with
                            // the same name as a custom one is replaced by the custom value.
                            putAll(getCustomMediaInfo(autoPlay, currentLiveProgram))
                        }

                        tracker.trackSessionStart(getMediaObject(), contextData)

                        continuation.resume(tracker)
                    })
                }

            /**
             * The rule name is added under cmRuleName. This method and
             * reportConcurrencyViolationIgnored send the same data and differ only in the action
             * name.
             */
            fun reportConcurrencyViolation(appState: AppState, cmRuleName: String) {
                val contextData = appState.getDefaultContextData()

                contextData["cmRuleName"] = cmRuleName
                MobileCore.trackAction("cmViolationReturned", contextData)
            }

            fun reportConcurrencyViolationIgnored(appState: AppState, cmRuleName: String) {
                val contextData = appState.getDefaultContextData()

                contextData["cmRuleName"] = cmRuleName
                MobileCore.trackAction("concurrencyViolationIgnored", contextData)
            }

            fun reportClosedCaptions(appState: AppState, closedCaptionsNowOn: Boolean) {
                val contextData = appState.getDefaultContextData()
                // Builds "ccOn" or "ccOff" and uses it both as the action name and as the action
                // value.
                val eventName = "cc${if (closedCaptionsNowOn) "On" else "Off"}"

                contextData["action"] = eventName

                MobileCore.trackAction(eventName, contextData)
            }

            fun reportMuteOff(appState: AppState) {
                val contextData = appState.getDefaultContextData()

                contextData["action"] = "muteOff"
                // autoMuted is fixed to "no" for every event this method sends.
                contextData["autoMuted"] = "no"

                MobileCore.trackAction("muteOff", contextData)
            }

            /**
             * tmsSeriesId becomes an empty string when there is no program on now or it has no
             * seriesTmsId. The start mode is "autoplay" when autoPlay is true and "manual"
             * otherwise.
             */
            private fun getCustomMediaInfo(autoPlay: Boolean, onNow: ScheduledProgramJson?): HashMap<String, String> {
                return hashMapOf(
                    "tmsId" to "77376",
                    "tmsSeriesId" to (onNow?.seriesTmsId ?: ""),
                    CONTEXT_DATA_NETWORK,
                    "liveStreamStartMode" to if (autoPlay) "autoplay" else "manual"
                )
            }

            /**
             * Name and id are the same fixed text, so every live session is reported under one
             * media item whatever program is airing.
             */
            private fun getMediaObject(): HashMap<String, Any> {
                return Media.createMediaObject(
                    // name
                    "linear spectrum sportsnet",
                    // id
                    "linear spectrum sportsnet",
                    // length in seconds
                    86400.0,
                    "linear",
                    Media.MediaType.Video
                )
            }
        }

        object Vod : Stream() {

            /**
             * Uses the same suspend-then-resume flow as the live version, but the only extra
             * context key is the network pair.
             */
            suspend fun trackSessionStart(appState: AppState, vod: com.velbelix.sportsnet.data.Vod) =
                suspendCancellableCoroutine<MediaTracker> { continuation ->

                    Media.createTracker(AdobeCallback { tracker ->
                        val contextData = appState.getDefaultContextData().apply {
                            put(CONTEXT_DATA_NETWORK)
                        }

                        tracker.trackSessionStart(getMediaObject(vod), contextData)

                        continuation.resume(tracker)
                    })
                }

            /**
             * The same title is written under both vodTitle and vodShowName.
             */
            fun reportBackToLive(appState: AppState, vodTitle: String) {
                val contextData = appState.getDefaultContextData()

                contextData["action"] = "backToLive"
                contextData["vodTitle"] = vodTitle
                contextData["vodShowName"] = vodTitle

                MobileCore.trackAction("backToLive", contextData)
            }

            /**
             * The name is lowercased with Locale.US so the result does not change with device
             * locale, e.g. "Game Recap" becomes "game recap". vod.duration must be non-null or the
             * !! throws, and a 90-second duration is sent as 90.0.
             */
            private fun getMediaObject(vod: com.velbelix.sportsnet.data.Vod): HashMap<String, Any> {
                return Media.createMediaObject(
                    // name
                    vod.title.lowercase(Locale.US),
                    // id
                    vod.id,
                    // length in seconds
                    vod.duration!!.toDouble(DurationUnit.SECONDS),
                    "vod",
                    Media.MediaType.Video
                )
            }
        }

        /**
         * The break and ad objects are always described as a single pre-roll at position 1 and
         * offset 0.0. Only the ad length changes between calls.
         */
        object Ads {
            /**
             * Call this after a session has started on the tracker. Pair it with trackAdBreakEnd,
             * and nest the trackAdStart and trackAdEnd calls between them.
             */
            fun trackAdBreakStart(appState: AppState, tracker: MediaTracker) {
                tracker.trackEvent(
                    Media.Event.AdBreakStart,
                    getMediaAdBreakObject(),
                    appState.getDefaultContextData()
                )
            }

            fun trackAdBreakEnd(appState: AppState, tracker: MediaTracker) {
                tracker.trackEvent(
                    Media.Event.AdBreakComplete,
                    getMediaAdBreakObject(),
                    appState.getDefaultContextData()
                )
            }

            fun trackAdStart(
                appState: AppState,
                tracker: MediaTracker,
                adPosition: Int,
                adDuration: Duration
            ) {
                tracker.trackEvent(
                    Media.Event.AdStart,
                    getMediaAdObject(adDuration),
                    appState.getDefaultContextData()
                )
            }

            fun trackAdEnd(
                appState: AppState,
                tracker: MediaTracker,
                adPosition: Int,
                adDuration: Duration
            ) {
                tracker.trackEvent(
                    Media.Event.AdComplete,
                    getMediaAdObject(adDuration),
                    appState.getDefaultContextData()
                )
            }

            private fun getMediaAdBreakObject(): HashMap<String, Any> =
                Media.createAdBreakObject(
                    // name
                    "pre-roll",
                    // 1-based position
                    1,
                    // offset
                    0.0
                )

            /**
             * Converts the length to fractional seconds, e.g. a 15.5 s Duration becomes 15.5.
             */
            private fun getMediaAdObject(duration: Duration) =
                Media.createAdObject(
                    // name
                    "pre-roll",
                    // id
                    "pre-roll",
                    // 1-based position
                    1,
                    // length in seconds
                    duration.toDouble(DurationUnit.SECONDS)
                )
        }

        /**
         * All three reports send the same "errorEvent" action, also passed to
         * getDefaultContextData, and differ only in errorDescription.
         */
        object Feed {

            fun reportErrorLoadOnNow(appState: AppState) {
                val contextData = appState.getDefaultContextData("errorEvent")

                contextData["errorDescription"] = "on now didn't load"

                MobileCore.trackAction("errorEvent", contextData)
            }

            fun reportErrorLoadSchedule(appState: AppState) {
                val contextData = appState.getDefaultContextData("errorEvent")

                contextData["errorDescription"] = "schedule data not available"

                MobileCore.trackAction("errorEvent", contextData)
            }

            fun reportErrorLoadVodFeed(appState: AppState) {
                val contextData = appState.getDefaultContextData("errorEvent")

                contextData["errorDescription"] = "vod feed didn't load"

                MobileCore.trackAction("errorEvent", contextData)
            }
        }

        companion object {
            @JvmField
            val CONTEXT_DATA_NETWORK = "network" to "spectrum sportsnet"
        }
    }

    // region VOD
    var streamType: StreamType? = null
    // endregion VOD

    var playerStateListener: ((PlayerState) -> Unit)? = null

    /**
     * Nothing in this class reads or writes these two fields. onPlayerStateUpdated does not store
     * into them either.
     */
    var playerState: PlayerState? = null

    var previousPlayerState: PlayerState? = null

    fun onFullscreenFromRotation(isFullscreen: Boolean, vodName: String?) {
        reportFullscreen(appStateProvider.invoke(), isFullscreen, fromRotation = true, vodName)
    }

    fun onClickFullscreenButton(isFullscreen: Boolean, vodName: String?) {
        reportFullscreen(appStateProvider.invoke(), isFullscreen, fromRotation = false, vodName)
    }

    fun onPlayerStateUpdated(playerState: PlayerState) {
        // Forwards only. With no listener set, the update is dropped.
        playerStateListener?.invoke(playerState)
    }

    fun onIsPaused(isPaused: Boolean) {
        streamType?.let {
            QuantumVideoAnalytics.onStreamPaused(it, isPaused)
        }
    }

    fun onIsBuffering(isBuffering: Boolean) {
        streamType?.let {
            QuantumVideoAnalytics.onStreamBuffering(it, isBuffering)
        }
    }

    fun reportClosedCaptionsToggle(areClosedCaptionsOn: Boolean) =
        Stream.Live.reportClosedCaptions(appStateProvider.invoke(), areClosedCaptionsOn)

    fun reportMuteOff() = Stream.Live.reportMuteOff(appStateProvider.invoke())

    // region VOD
    fun reportSeekBarScrubbedTo(startScrubPosition: Int, endScrubPosition: Int) {
        // Equal start and end positions fall into the rewind branch. For example, 30 → 90 sends
        // fast-forward select and deselect, while 90 → 30 or 30 → 30 sends the rewind pair.
        if (streamType == StreamType.VOD) {
            if (endScrubPosition > startScrubPosition) {
                QuantumVideoAnalytics.Vod.onFastForwardSelect(startScrubPosition)
                QuantumVideoAnalytics.Vod.onFastForwardDeselect(
                    startScrubPosition,
                    endScrubPosition
                )
            } else {
                QuantumVideoAnalytics.Vod.onRewindSelect(startScrubPosition)
                QuantumVideoAnalytics.Vod.onRewindDeselect(startScrubPosition, endScrubPosition)
            }
        }
    }

    private fun reportFullscreen(
        appState: AppState,
        isNowFullscreen: Boolean,
        fromRotation: Boolean,
        vodName: String?
    ) {
        // Entering through rotation gives "enterFullScreenFromRotation", and leaving through the
        // button gives "exitFullScreen".
        val eventName = "${if (isNowFullscreen) "enter" else "exit"}FullScreen" +
                "${if (fromRotation) "FromRotation" else ""}"
        val contextData = appState.getDefaultContextData(eventName)

        // With a null vodName the event carries no VOD title keys, as happens for live playback.
        vodName?.let {
            contextData["vodTitle"] = it
            contextData["vodShowName"] = it
        }

        MobileCore.trackAction(eventName, contextData)
    }
    // endregion VOD
}
