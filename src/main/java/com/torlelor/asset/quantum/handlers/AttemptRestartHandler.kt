/*
 * Handles a restart attempt by stopping the heartbeat, updating restart timing and retry counters
 * in the shared PlaybackModel, and replacing state.playback with one built from the event data.
 * The playback id comes from the current stream or from the visit id and timestamp, may be pinned
 * for playlists, and feeds the player session id. Previous playback values are carried onto the
 * new one before startedTime is reset at the end.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Content
import com.torlelor.asset.quantum.core.model.state.Playback
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.Elements

class AttemptRestartHandler(data : Map<String, Any?>,
                            options: Map<EventOptions, Any?>? = null,
                            private val playbackModel: PlaybackModel)
    : EventHandler("attemptRestart", data, options) {

    override fun handleState(visit: Visit, state: State) {
        playbackModel.stopHeartbeatTimer()

        message.apply {
            if (triggeredBy == null) triggeredBy = "user"
            if (category == null) category = "playback"
        }

        val elapsed = elapsedRealtime
        val ts = timestamp

        // pausedTime becomes the restart time only if the previous playback had started, otherwise
        // null, which the bitrate and buffering handlers treat as not paused.
        playbackModel.apply {
            attemptRestartTimestamp = elapsed
            totalretrAttempts++
            pausedTime = if (state.playback?.playbackStartedTimestamp != null) elapsed else null
        }

        val existingPlaybackId = state.content?.stream?.playbackId
        // Example: with no stream id, visit id "v1" and timestamp 5000 give "v1|5000".
        var playbackId = existingPlaybackId ?: (visit.visitId + "|" + ts)
        // With the PLAYLIST option the first restart stores its id in the model and later ones
        // reuse it; without the option the model's id is replaced by this one.
        if (options?.containsKey(EventOptions.PLAYLIST) == true) {
            if (playbackModel.playListPlaybackId == null)
                playbackModel.playListPlaybackId = playbackId
            else
                playbackId = playbackModel.playListPlaybackId!!
        } else {
                playbackModel.playListPlaybackId = playbackId
            }

        // Create content if null
        if (state.content == null) {
            // Existing content is left untouched, so only newly created content gets the resolved
            // playback id.
            val ct = Content(data)
            ct.stream?.apply { this.playbackId = playbackId }
            state.content?.stream?.contentUri?.let {
                ct.stream?.contentUri = it
            }
            state.content = ct
        }

        // Create playback from the event data
        val playback = Playback(data).apply {
            playbackSelectedTimestamp = ts
        }
        playbackModel.selectedTime = elapsed

        // If there is no retry attempt in playback, the model's count is incremented and used
        if (playback.retryAttempts == null) {
            playbackModel.retryAttempts++
            playback.retryAttempts = playbackModel.retryAttempts
        } else {
            playbackModel.retryAttempts = playback.retryAttempts!!
        }
        playback.playerSessionId = "$playbackId|${playbackModel.totalretrAttempts}"

        // Each non-null value from the previous playback overrides what Playback(data) parsed from
        // the event.
        state.playback?.uriObtainedMs?.let {
            playback.uriObtainedMs = it.toLong()
        }

        state.playback?.tuneTimeMs?.let{
            playback.tuneTimeMs = it.toLong()
        }

        state.playback?.daiEnabled?.let {
            playback.daiEnabled = it
        }

        state.playback?.retryCategory?.let {
            playback.retryCategory = it
        }

        state.playback?.playbackStartedTimestamp?.let {
            playback.playbackStartedTimestamp = it
        }

        state.playback?.retriedErrorCode?.let {
            playback.retriedErrorCode = it
        }

        state.playback?.totalSessionRetries?.let {
            playback.totalSessionRetries = it.toInt()
        }

        state.playback?.drmCached?.let {
            playback.drmCached = it
        }

        state.playback?.capping?.let {
            playback.capping = it
        }

        state.playback?.videoPlayerSettings?.let {
            playback.videoPlayerSettings = it
        }

        // if this is the first totalSessionRetries, it needs to be set to 1
        // Otherwise total session retries are incremented only when the started time is set
        playback.totalSessionRetries = playback.totalSessionRetries?.let {
            // Example: a previous count of 2 becomes 3 if startedTime is positive and stays 2 if
            // it is 0; no previous count gives 1. This must run before startedTime is zeroed
            // below, after which a repeated restart keeps the count unless a start time is set in
            // between.
            if (playbackModel.startedTime > 0)
                it + 1
            else
                it
        } ?: 1

        // set the state
        state.playback = playback

        val view = View(data)

        // Without a view only the event's current page is kept; with one, only non-null section
        // and subsection are copied onto the existing page, and nothing happens if either page is
        // null.
        if (state.view == null) {
            val newView = View()
            newView.currentPage = view.currentPage
            state.view = newView
        }else {
            state.view?.currentPage?.let { existingPage ->
                view.currentPage?.let { newPage ->
                    if (newPage.pageSection != null)
                        existingPage.pageSection = newPage.pageSection

                    if (newPage.pageSubSection != null)
                        existingPage.pageSubSection = newPage.pageSubSection

                }
            }
        }

        data["devicePlayerDetails"]?.let {
            visit?.device?.apply { playerDetails = it as String }
        }

        playbackModel.apply {
            startedTime = 0
            exitBeforeStartError = null
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()
        // Any elements already on the current page are replaced, and nothing is stored when there
        // is no view or page.
        val elements = Elements(data)
        state.view?.currentPage?.elements = elements
    }
}
