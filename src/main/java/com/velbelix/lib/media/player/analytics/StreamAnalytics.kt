/*
 * Turns stream-state and player-state transitions into analytics calls for linear and VOD
 * playback. onStreamStateUpdated compares each new StreamState with the previous one to detect a
 * start request, a URI acquired or failed, a failed stream, an exit before start and a normal
 * stop, then stores the new state as previous. Player states arrive through the listener installed
 * on playerAnalytics in init and are acted on only while the previous stream state is Playing. The
 * first Playing report with a non-zero bitrate reports the stream start, and later ones go through
 * bitrate upshift or downshift reporting. The start and auto-start flags are shared by these paths
 * and are reset each time a Stopped state is processed.
 */
package com.velbelix.lib.media.player.analytics

import android.net.Uri
import com.velbelix.lib.media.player.PlayerState
import com.velbelix.lib.media.player.ScheduleService
import com.velbelix.sportsnet.data.StreamException
import com.velbelix.sportsnet.data.StreamInfo
import com.velbelix.sportsnet.data.StreamState
import com.velbelix.sportsnet.data.StreamType
import com.velbelix.sportsnet.data.Vod

/**
 * Construction replaces playerAnalytics.playerStateListener, so only the most recently built
 * instance over the same PlayerAnalytics receives player updates.
 */
class StreamAnalytics(
    private val scheduleService: ScheduleService,
    private val playerAnalytics: PlayerAnalytics
) {

    /**
     * Every transition check compares against this value. It is written at the end of
     * onStreamStateUpdated and also by calledPlaybackSelectAfterLogin, and it starts as Stopped,
     * so a first VOD Starting counts as a start request.
     */
    var previousStreamState: StreamState = StreamState.Stopped()
    var currentStreamState: StreamState = StreamState.Stopped()
    /**
     * Reset to DEFAULT on Starting, and set to PlayerState.Starting when a new playlist vod
     * begins, so the next Playing report is treated as a fresh start rather than a bitrate change.
     */
    var currentPlayerState: PlayerState = PlayerState.DEFAULT
    /**
     * Falls back to the previous state's type when the new state carries none. For example, a
     * Stopped with no type is still reported under the type of the stream being stopped.
     */
    private var currentStreamType: StreamType? = null
    private var analyticsIsPaused: Boolean = false
    /**
     * While this is false and the type is LINEAR, each update goes only through
     * calledPlaybackSelectAfterLogin. It becomes true on a PendingLogin to Starting transition and
     * false again on Stopped.
     */
    private var finishedAutoStartCheck: Boolean = false
    /**
     * Last bitrate reported, in the units PlayerState.bitrate uses. It is set on the first start
     * and on each reported change, and onBitrateUpdated compares against it to choose upshift or
     * downshift.
     */
    var bitrate: Long? = null

    /**
     * Set once the player reports playing with a non-zero bitrate, so that a later stop
     * can be reported as a normal stop instead of an exit before start.
     */
    var hackAnalyticsDidActuallyStartPlaying: Boolean = false

    init {
        // The lambda captures this, so every PlayerState emitted by playerAnalytics is handled by
        // onPlayerStateUpdated.
        playerAnalytics.playerStateListener = { this.onPlayerStateUpdated(it) }
    }

    fun onStreamStateUpdated(streamState: StreamState) {
        // Current state and type are set before any check, because checkStreamStartRequested
        // branches on currentStreamType and playerAnalytics receives the resolved type.
        currentStreamState = streamState
        currentStreamType = streamState.streamType ?: previousStreamState.streamType
        playerAnalytics.streamType = currentStreamType

        // Resetting to DEFAULT lets the next Playing player state pass the not-yet-Playing test,
        // so a restarted stream reports its start again.
        if (currentStreamState is StreamState.Starting) currentPlayerState = PlayerState.DEFAULT

        // Auto-start checks LINEAR stream type by default before deferring to the switch below.
        if (!finishedAutoStartCheck && currentStreamType == StreamType.LINEAR) {
            // In this phase nothing else is reported and no flags are reset, even for a Stopped
            // state. previousStreamState is still updated inside the call, so the early return
            // keeps the transition history intact.
            finishedAutoStartCheck = calledPlaybackSelectAfterLogin(streamState)
            return
        }

        // For VOD a start is Stopped to Starting, and for other types it is PendingLogin to
        // Starting. Both require Starting, which is what makes the cast below hold.
        when (checkStreamStartRequested(previousStreamState, streamState)) {
            true -> {
                val startingState = streamState as StreamState.Starting

                currentStreamType?.let { streamType ->
                    when (streamType) {
                        StreamType.LINEAR -> {
                            // The program currently scheduled is passed, or null when none is
                            // available.
                            QuantumVideoAnalytics.Linear.selectStream(scheduleService.onNowScheduledProgram.valueOrNull)
                        }

                        StreamType.VOD -> {
                            // preStreamInfo decides what is reported. VodSingleWithoutInfo reports
                            // nothing, and VodPlaylist reports the first feed entry, so the feed
                            // must be non-empty. Any other subtype must be VodSingle, otherwise
                            // the cast throws.
                            when (val preStreamInfo = startingState.preStreamInfo) {
                                is StreamState.PreStreamInfo.VodSingleWithoutInfo -> {
                                    // No vod known yet, nothing to report
                                }

                                is StreamState.PreStreamInfo.VodPlaylist -> {
                                    // New vod playback and we already know of the first vod in the feed. So tell analytics.
                                    QuantumVideoAnalytics.Vod.selectStream(preStreamInfo.vodFeed[0])
                                }

                                else -> {
                                    // New vod playback and we already know of the vod in the feed. So tell analytics.
                                    QuantumVideoAnalytics.Vod.selectStream((preStreamInfo as StreamState.PreStreamInfo.VodSingle).vod)
                                }
                            }
                        }

                        else -> { /* No-op */
                        }
                    }
                }
            }

            false -> { /* No-op */
            }
        }

        // Starting to Playing is taken as a successful URI fetch. The streamInfo must be Live for
        // LINEAR or VodPlaylist for VOD, or the casts throw.
        when (checkUriAcquiredSuccess(previousStreamState, streamState)) {
            true -> {
                currentStreamType?.let { streamType ->
                    when (streamType) {
                        StreamType.LINEAR -> {
                            val linearParams =
                                (streamState as StreamState.Playing).streamInfo as StreamInfo.Live
                            val uri = Uri.parse(linearParams.sessionState.session.streamUrl)

                            QuantumVideoAnalytics.Linear.onUriAcquired(true, uri)
                        }

                        StreamType.VOD -> {
                            val vodIdParams =
                                (streamState as StreamState.Playing).streamInfo as StreamInfo.VodPlaylist
                            // The URL of the first vod in the list is reported. The list must be
                            // non-empty.
                            val uri = Uri.parse(vodIdParams.vodList[0].url)

                            // TODO: This only works for first vod, not rest of playlist.
                            QuantumVideoAnalytics.Vod.onUriAcquired(true, uri)
                        }

                        else -> { /* No-op */
                        }
                    }
                }
            }

            false -> { /* No-op */
            }
        }

        // This does not depend on the previous state. Any Stopped whose reason reports
        // isRelatedToUri fires, and a Stopped with no reason does not. It can fire in the same
        // update as the failure report below.
        when (checkUriAcquiredFailed(streamState)) {
            true -> {
                currentStreamType?.let { streamType ->
                    when (streamType) {
                        StreamType.LINEAR -> {
                            QuantumVideoAnalytics.Linear.onUriAcquired(false, null)
                        }

                        StreamType.VOD -> {
                            QuantumVideoAnalytics.Vod.onUriAcquired(false, null)
                        }

                        else -> { /* No-op */
                        }
                    }
                }
            }

            false -> { /* No-op */
            }
        }

        // The Stopped outcomes are checked in order (failed, then exit before start, then normal
        // stop), so at most one of them is reported per update.
        when (streamState) {
            is StreamState.Stopped -> {
                val reason: String
                when (
                    checkStreamFailed(previousStreamState, streamState)
                ) {
                    true -> {
                        // Worked fallbacks: a PlayerException whose campPlayerException has no
                        // message reports that exception's class simple name, or NOT_AVAILABLE if
                        // that is null too. Other exceptions try the message, then the cause's
                        // message, then the class name.
                        reason =
                            when (val streamException = streamState.reason) {
                                // Playback failed in the player.
                                is StreamException.PlayerException -> {
                                    streamException.campPlayerException.message
                                        ?: streamException.campPlayerException::class.simpleName
                                        ?: NOT_AVAILABLE
                                }

                                // Some other playback exception.
                                else -> {
                                    streamException?.message
                                        ?: streamException?.cause?.message
                                        ?: streamException?.let { it::class.simpleName }
                                            ?: NOT_AVAILABLE
                                }
                            }

                        currentStreamType?.let { streamType ->
                            when (streamType) {
                                StreamType.LINEAR -> {
                                    QuantumVideoAnalytics.Linear.onStreamFailed(reason)
                                }

                                StreamType.VOD -> {
                                    QuantumVideoAnalytics.Vod.onStreamFailed(reason)
                                }

                                else -> { /* No-op */
                                }
                            }
                        }
                    }

                    false -> {
                        // This covers a Stopped after a non-Stopped state with no reason. For
                        // example, Starting to Stopped, or Playing to Stopped before a non-zero
                        // bitrate was seen, reports onExitBeforeStart.
                        when (checkStreamStoppedEarly(previousStreamState, streamState)) {
                            true -> {
                                currentStreamType?.let { streamType ->
                                    when (streamType) {
                                        StreamType.LINEAR -> {
                                            QuantumVideoAnalytics.Linear.onExitBeforeStart()
                                        }

                                        StreamType.VOD -> {
                                            QuantumVideoAnalytics.Vod.onExitBeforeStart()
                                        }

                                        else -> { /* No-op */
                                        }
                                    }
                                }
                            }

                            false -> {
                                // Only Playing to Stopped after a reported start reaches
                                // onStreamStop. Stopped to Stopped reports nothing.
                                when (checkStreamStoppedNormal(previousStreamState, streamState)) {
                                    true -> {
                                        currentStreamType?.let { streamType ->
                                            when (streamType) {
                                                StreamType.LINEAR -> {
                                                    QuantumVideoAnalytics.Linear.onStreamStop()
                                                }

                                                StreamType.VOD -> {
                                                    QuantumVideoAnalytics.Vod.onStreamStop()
                                                }

                                                else -> { /* No-op */
                                                }
                                            }
                                        }
                                    }

                                    false -> { /* No-op */
                                    }
                                }
                            }
                        }
                    }
                }

                // These resets run for every Stopped, including repeated ones, so the next session
                // begins with no start seen and the linear auto-start check pending again.
                analyticsIsPaused = false
                hackAnalyticsDidActuallyStartPlaying = false
                finishedAutoStartCheck = false
            }

            else -> { /* No-op */
            }
        }

        // This must come last so that every check above compares against the state before this
        // update.
        previousStreamState = streamState
    }

    /**
     * When the player moves to a playlist vod that is not equal to the first entry, the current
     * vod is ended and a select and a successful URI are reported for the new one. Setting
     * currentPlayerState to Starting lets the next Playing player state report onStreamStart. It
     * acts only while the state is Playing with a VodPlaylist.
     */
    fun onVodPlayingUpdated(vod: Vod) {
        (currentStreamState as? StreamState.Playing)?.let {
            (it.streamInfo as? StreamInfo.VodPlaylist)?.let { playlist ->
                if (vod != playlist.vodList[0]) {
                    QuantumVideoAnalytics.Vod.onStreamEnd()
                    currentPlayerState = PlayerState.Starting
                    QuantumVideoAnalytics.Vod.selectStream(vod)
                    QuantumVideoAnalytics.Vod.onUriAcquired(true, Uri.parse(vod.url))
                }
            }
        }
    }

    /**
     * If the previous state was PendingLogin and we are now Starting, reports selectStream
     * for the current stream type. Returns whether that happened.
     */
    private fun calledPlaybackSelectAfterLogin(streamState: StreamState): Boolean {
        currentStreamState = streamState

        // Both branches store the new state as previous, because the caller returns before the
        // usual update at the end of onStreamStateUpdated.
        return when (previousStreamState is StreamState.PendingLogin && streamState is StreamState.Starting) {
            true -> {
                currentStreamType?.let { streamType ->
                    when (streamType) {
                        StreamType.LINEAR -> {
                            QuantumVideoAnalytics.Linear.selectStream(scheduleService.onNowScheduledProgram.valueOrNull)
                        }

                        StreamType.VOD -> {
                            val startingState = streamState as StreamState.Starting
                            val vod =
                                (when (val preStreamInfo = startingState.preStreamInfo) {
                                    is StreamState.PreStreamInfo.VodPlaylist -> {
                                        // New vod playback and we already know of the first vod in the feed. So tell analytics.
                                        preStreamInfo.vodFeed[0]
                                    }

                                    else -> {
                                        // New vod playback and we already know of the vod in the feed. So tell analytics.
                                        (preStreamInfo as StreamState.PreStreamInfo.VodSingle).vod
                                    }
                                })
                            QuantumVideoAnalytics.Vod.selectStream(vod)
                        }

                        else -> { /* No-op */
                        }
                    }
                }

                previousStreamState = streamState
                true
            }

            false -> {
                previousStreamState = streamState
                false
            }
        }
    }

    private fun onPlayerStateUpdated(playerState: PlayerState) {
        // Player reports during Starting, PendingLogin or Stopped are ignored. This comparison
        // uses the previous state, which by this point holds the latest processed stream state.
        if (previousStreamState !is StreamState.Playing) {
            return
        }

        // This throws if neither the current nor the previous state has a stream type.
        val streamType = currentStreamType ?: previousStreamState.streamType!!

        when (playerState) {
            is PlayerState.Playing -> {
                // Report the stream start on the first transition into playing with a known bitrate.
                if (currentPlayerState !is PlayerState.Playing) {
                    val bitrateKbps = playerState.bitrate?.toInt()

                    // A null or zero bitrate returns before currentPlayerState changes, so the
                    // next Playing report tries again. For example, reports of 0 and then 3500
                    // give a single start, carrying 3500.
                    if (bitrateKbps == null || bitrateKbps == 0) return
                    bitrate = playerState.bitrate
                    hackAnalyticsDidActuallyStartPlaying = true

                    when (streamType) {
                        StreamType.LINEAR -> {
                            QuantumVideoAnalytics.Linear.onStreamStart(
                                bitrateKbps,
                                scheduleService.onNowScheduledProgram.valueOrNull
                            )
                        }

                        else -> {
                            // TODO: This only works for first vod, not rest of playlist.
                            val vod =
                                (currentStreamState as? StreamState.Playing)?.let { playing ->
                                    (playing.streamInfo as? StreamInfo.VodPlaylist)?.let { playlist ->
                                        playlist.vodList[0]
                                    }
                                }

                            // Non-linear types use the generic start call. The runtime is the
                            // first playlist vod's duration in whole seconds, or null when the
                            // state is not a Playing VodPlaylist or the duration is missing.
                            QuantumVideoAnalytics.onStreamStart(
                                streamType,
                                bitrateKbps,
                                mapOf(
                                    "ctntDetailsRuntime" to vod?.duration?.inWholeSeconds?.toInt()
                                )
                            )
                        }
                    }
                } else {
                    // When already Playing, each later report is treated as a possible bitrate
                    // change.
                    onBitrateUpdated(playerState.bitrate)
                }

                // Reached only after a start was reported or while already Playing, so a Playing
                // state with a zero bitrate never becomes current.
                currentPlayerState = playerState
            }

            else -> {
                // do nothing
            }
        }
    }

    /**
     * True for a Stopped after a non-Stopped state, unless the previous state was Playing and a
     * start with a non-zero bitrate was reported.
     */
    private fun checkStreamStoppedEarly(
        previousStreamState: StreamState,
        streamState: StreamState
    ): Boolean {
        return when (streamState) {
            is StreamState.Stopped -> {
                if (previousStreamState !is StreamState.Stopped) {
                    when (previousStreamState) {
                        is StreamState.Playing -> !hackAnalyticsDidActuallyStartPlaying
                        else -> true
                    }
                } else false
            }

            else -> false
        }
    }

    /**
     * A failure is a Stopped that carries a reason and follows a non-Stopped state.
     */
    private fun checkStreamFailed(previousStreamState: StreamState, streamState: StreamState): Boolean {
        return when (streamState) {
            is StreamState.Stopped -> {
                previousStreamState !is StreamState.Stopped && streamState.reason != null
            }

            else -> {
                false
            }
        }
    }

    /**
     * This is the counterpart of checkStreamStoppedEarly for Playing. It is true only for Playing
     * to Stopped after a reported start.
     */
    private fun checkStreamStoppedNormal(
        previousStreamState: StreamState,
        streamState: StreamState
    ): Boolean {
        return when (streamState) {
            is StreamState.Stopped -> {
                if (previousStreamState !is StreamState.Stopped) {
                    when (previousStreamState) {
                        is StreamState.Playing -> {
                            hackAnalyticsDidActuallyStartPlaying
                        }

                        else -> {
                            false
                        }
                    }
                } else false
            }

            else -> false
        }
    }

    /**
     * Starting to Starting or Playing to Starting never counts as a start request.
     */
    private fun checkStreamStartRequested(previousStreamState: StreamState, streamState: StreamState): Boolean {
        // VOD starts from Stopped; other stream types start from PendingLogin.
        return when (currentStreamType) {
            StreamType.VOD -> {
                streamState is StreamState.Starting && previousStreamState is StreamState.Stopped
            }

            else -> {
                streamState is StreamState.Starting && previousStreamState is StreamState.PendingLogin
            }
        }
    }

    private fun checkUriAcquiredSuccess(previousStreamState: StreamState, streamState: StreamState): Boolean {
        // Any Starting to Playing transition matches, whatever the stream type.
        return previousStreamState is StreamState.Starting && streamState is StreamState.Playing
    }

    private fun checkUriAcquiredFailed(streamState: StreamState): Boolean {
        return when (streamState) {
            is StreamState.Stopped -> streamState.reason?.isRelatedToUri ?: false
            else -> false
        }
    }

    /**
     * Reports are skipped for a null bitrate, an unknown type, or an unchanged value. When there
     * is no previous bitrate, the change counts as an upshift. For example, going from 4000 to
     * 2500 reports a downshift with 2500.
     */
    private fun onBitrateUpdated(bitrate: Long?) {
        val prev = this.bitrate
        val streamType = currentStreamType
        if (bitrate == null || streamType == null || prev == bitrate) return

        // The change is reported only while both the stream and the player are Playing. Otherwise
        // the stored bitrate stays unchanged.
        if (currentStreamState !is StreamState.Playing || currentPlayerState !is PlayerState.Playing) return

        if (prev != null && prev > bitrate) {
            QuantumVideoAnalytics.onBitrateDownshift(
                streamType,
                bitrate.toInt()
            )
        } else {
            QuantumVideoAnalytics.onBitrateUpshift(
                streamType,
                bitrate.toInt()
            )
        }

        // The value is stored only after a report, so the next comparison is against the last
        // reported bitrate.
        this.bitrate = bitrate
    }

    companion object {
        /**
         * The failure reason text used when neither a message nor a class name is available.
         */
        const val NOT_AVAILABLE = "N/A"
    }
}
