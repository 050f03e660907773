/*
 * Handles a trick-play rate change, defaulting the trigger to user and, after the state change,
 * replacing the playback's trick-play section with one parsed from the event data.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.playback.TrickPlay

class PlaybackTrickPlayRateChangeHandler(
    data: Map<String, Any?>, options: Map<EventOptions, Any?>?,
    playbackModel: PlaybackModel
) : PlaybackEventHandler("playbackTrickPlayRateChange", data, options, playbackModel) {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)
        if (message.triggeredBy == null) {
            message.triggeredBy = "user"
        }
    }


    override fun afterStateChange() {
        super.afterStateChange()
        // The scrub start comes from the model's seekStartPosition truncated to Int; nothing is
        // set when the data lacks trick-play fields or the state has no playback section.
        if (TrickPlay.shouldPopulate(data)) {
            playbackModel!!.also {
                TrickPlay(data).apply {
                    scrubStartPositionSec = it.seekStartPosition?.toInt()
                    state.playback?.trickPlay = this
                }
            }
        }
    }
}
