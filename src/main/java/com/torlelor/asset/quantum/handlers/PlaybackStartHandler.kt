/*
 * Handles the start of playback: it resets the shared playback model's timing counters, stamps
 * start times and tune time on the playback section, fills in entry and current video positions
 * when they are missing, and merges content details and selected playback settings from the event
 * data. After the state change it starts the heartbeat timer and records how long a restart
 * attempt took.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Content
import com.torlelor.asset.quantum.core.model.state.Playback

open class PlaybackStartHandler(
    data: Map<String, Any?>, options: Map<EventOptions, Any?>?,
    playbackModel: PlaybackModel, name: String = "playbackStart"
) : PlaybackEventHandler(name, data, options, playbackModel) {
    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)
        if (state.content == null) {
            state.content = Content()
        }

        message.triggeredBy = "application"

        // Event data parsed as a State and used only as a source of values; the live state is not
        // replaced by it.
        val dataState = State(data)

        val timestamp = timestamp
        val elapsedRealtime = elapsedRealtime
        playbackModel!!.apply {
            startedTime = elapsedRealtime
            pausedTime = null
            timeElapsed = (0).toLong()
            contentElapsed = (0).toLong()
            totalContentElapsed = (0).toLong()
            // Linear streams keep the start timestamp as their play point; any other stream type
            // gets null.
            linearPlayPoint = if (state.content?.stream
                    ?.playbackType == "linear"
            ) timestamp else null
            currentBitRateBps = dataState.playback?.bitRate?.currentBitRateBps ?: 0
            retryAttempts = 0
        }

        state.playback?.apply {
            playbackStartedTimestamp = timestamp
            daiEnabled = dataState.playback?.daiEnabled
            playbackModel.selectedTime?.also {
                // Tune time is measured from the select event; for example, selected at 5000 ms
                // and started at 7500 ms gives 2500 ms. Skipped when there is no playback section.
                tuneTimeMs = elapsedRealtime - it
            }
        }


        if (state.entryVideoPosition == null) {
            // Precedence: the position from the event data, then the stream's bookmark, then 0.
            state.entryVideoPosition =
                dataState.entryVideoPosition ?: state.content?.stream?.bookmarkPositionSec ?: 0
        }

        if (state.currentVideoPosition == null) {
            state.currentVideoPosition =
                dataState.currentVideoPosition ?: state.entryVideoPosition
        }

        if (dataState.content?.details != null) {
            (state.content?.details ?: null).also {
                if (it == null) {
                    state.content?.details = dataState.content?.details
                } else {
                    it.merge(dataState.content?.details!!)
                }
            }
        }

         // Only fields present in the parsed playback overwrite the existing ones; absent fields
         // leave earlier values untouched.
         if(Playback.shouldPopulate(data)) {
             Playback(data).also {playbackParsed ->
                 state.playback?.also { playback ->
                     if (playbackParsed.drmCached != null) playback.drmCached =
                         playbackParsed.drmCached
                     if (playbackParsed.capping != null) playback.capping = playbackParsed.capping
                     if (playbackParsed.videoPlayerSettings != null) playback.videoPlayerSettings = playbackParsed.videoPlayerSettings
                     if (playbackParsed.maxVideoResolution != null) playback.maxVideoResolution = playbackParsed.maxVideoResolution
                 }
             }
        }

        (data["maxBitRateBps"] as Int?)?.also { playbackModel!!.maxBitrateBps = it }
    }

    override fun afterStateChange() {
        super.afterStateChange()

        playbackModel!!.startHeartbeatTimer()

        Playback(data).retryMethod?.also {
            state.playback?.retryMethod = it
        }

        playbackModel.attemptRestartTimestamp?.also {
            state.playback?.retryTimeMs = elapsedRealtime - it
        }

        // Cleared so that a later start without a new restart attempt doesn't report a stale retry
        // time.
        playbackModel.attemptRestartTimestamp = null
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
    }
}
