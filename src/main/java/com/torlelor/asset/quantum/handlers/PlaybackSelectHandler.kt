/*
 * Handles selecting content for playback: it derives a playback id from the visit id and event
 * timestamp, builds fresh content and playback sections from the event data, and carries over
 * resolution and page values already in the state. The selection time it stores in the shared
 * playback model is what the later stream-URI and start events measure their delays from. Page
 * elements are attached only after the state change.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Content
import com.torlelor.asset.quantum.core.model.state.Playback
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.core.model.state.content.view.CurrentPage
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.Elements

class PlaybackSelectHandler(
    data: Map<String, Any?>, options: Map<EventOptions, Any?>?,
    private val playbackModel: PlaybackModel
) : EventHandler("playbackSelect", data, options) {
    override fun handleState(visit: Visit, state: State) {

        playbackModel.stopHeartbeatTimer()
        if (message.triggeredBy == null) {
            message.triggeredBy = "user"
        }
        if (message.category == null) {
            message.category = "playback"
        }

        // Set playback id
        val timestamp = timestamp
        var playbackId = visit.visitId + "|" + timestamp
        // With the PLAYLIST option the first id is kept and reused for each later playlist
        // selection until a non-playlist select overwrites it; for example, visit v1 selected at
        // 100 and then at 200 uses v1|100 both times.
        if (options?.containsKey(EventOptions.PLAYLIST) == true) {
            if (playbackModel.playListPlaybackId == null) {
                playbackModel.playListPlaybackId = playbackId
            } else {
                playbackId = playbackModel.playListPlaybackId!!
            }
        } else {
            playbackModel.playListPlaybackId = playbackId
        }

        playbackModel.selectedTime = elapsedRealtime
        val content = Content(data)
        content.stream?.apply {
            this.playbackId = playbackId
        }
        state.content = content


        val playback = Playback(data).apply {
            this.playbackSelectedTimestamp = timestamp
            // The session id appends the model's totalretrAttempts count to the playback id, so
            // sessions of one playback differ only in that last part.
            this.playerSessionId = playbackId + "|" + playbackModel.totalretrAttempts
        }

        //Preserve player state values already present in the current state
        state.playback?.also {
            if(it.videoResolution != null)
                playback.videoResolution = it.videoResolution
            if(it.viewPortResolution != null)
                playback.viewPortResolution = it.viewPortResolution
            if(it.maxVideoResolution != null)
                playback.maxVideoResolution = it.maxVideoResolution
        }

        state.playback = playback

        // Only pageSection and pageSubSection are copied from the parsed view, and only when
        // non-null, onto the existing current page; if state.view exists without a current page,
        // nothing is copied.
        val view = View(data)
        if (state.view == null) {
            val newView = View()
            newView.currentPage = CurrentPage()
            state.view = newView
        }

        state.view?.currentPage?.also { currentPage ->
            view.currentPage?.also {
                if(it.pageSection != null) currentPage.pageSection = it.pageSection
                if(it.pageSubSection != null) currentPage.pageSubSection = it.pageSubSection
            }
        }

        data["devicePlayerDetails"]?.also { visit.device?.playerDetails = it as String }

        playbackModel.exitBeforeStartError = null

    }

    override fun afterStateChange() {
        super.afterStateChange()
        val elements = Elements(data)
        state?.view?.currentPage?.elements = elements
    }

}
