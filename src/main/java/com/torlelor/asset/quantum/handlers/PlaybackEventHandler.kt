package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Playback
import com.torlelor.asset.quantum.core.model.state.playback.BitRate
import com.torlelor.asset.quantum.core.model.state.playback.Buffer
import com.torlelor.asset.quantum.core.model.state.playback.Frames
import com.torlelor.asset.quantum.core.model.state.playback.HeartBeat

/**
 * Base for playback events: it fills the playback part of the state from the shared PlaybackModel,
 * so every subclass reads and writes the same timing fields.
 */
open class PlaybackEventHandler(name: String,
                                data: Map<String, *>,
                                options: Map<EventOptions, *>?,
                                protected val playbackModel: PlaybackModel):
    EventHandler(name, data, options) {

    override fun handleState(visit: Visit, state: State) {
        if (message.category == null) {
            message.category = "playback"
        }

        if (state.playback == null) {
            state.playback = Playback()
        }
    }

    /**
     * Frames and buffer are cleared after each event so values from one event are not carried into
     * the next unless that event's data supplies them again.
     */
    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        state.playback?.frames = null
        state.playback?.buffer = null
    }

    override fun afterStateChange() {
        super.afterStateChange()

        if (state.playback == null) {
            state.playback = Playback()
        }

        // The accumulated totals only grow when this event set contentElapsed; a null leaves
        // totalContentElapsed and linearPlayPoint unchanged. Example: total 5000 plus elapsed 2000
        // gives 7000.
        playbackModel.contentElapsed?.let {
            val contentElapsed = it
            playbackModel.totalContentElapsed =
                playbackModel.totalContentElapsed?.let { totalContentElapsed -> totalContentElapsed + contentElapsed }
                    ?: contentElapsed

            // A null linear play point stays null; it is only advanced once something has set it.
            playbackModel.linearPlayPoint?.let { linearPlayPoint ->
                playbackModel.linearPlayPoint = linearPlayPoint + contentElapsed
            }
        }

        // Bit rate and heartbeat are rebuilt on every event from the model, so they always reflect
        // the timers computed in this event's handleState.
        state.playback?.apply {
            bitRate = BitRate(
                playbackModel.currentBitRateBps,
                contentElapsedAtCurrentBitRateMs = playbackModel.contentElapsed,
                maxBitRateBps = playbackModel.maxBitrateBps
            )

            heartBeat = HeartBeat(
                playbackModel.linearPlayPoint,
                playbackModel.timeElapsed,
                playbackModel.contentElapsed,
                playbackModel.totalContentElapsed
            )

            // Frames
            if (Frames.shouldPopulate(data)) {
                frames = Frames(data)
            }

            if (Buffer.shouldPopulate(data)) {
                buffer = Buffer(data)
            }
        }
    }
}
