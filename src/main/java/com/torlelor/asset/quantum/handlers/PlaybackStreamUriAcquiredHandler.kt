/*
 * Handles acquisition of a stream URI: it attaches the stream parsed from the event to the state's
 * content, and records how long after selection the URI arrived.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Content
import com.torlelor.asset.quantum.core.model.state.content.Stream

class PlaybackStreamUriAcquiredHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    playbackModel: PlaybackModel
) : EventHandler("playbackStreamUriAcquired", data, options) {

    private val playbackModel: PlaybackModel = playbackModel

    override fun handleState(visit: Visit, state: State) {

        // These defaults apply only when the event did not already set them.
        if (message.category == null) {
            message.category = "playback"
        }

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        val stream = Stream(data)
        if (state.content == null) {
            state.content = Content()
        }

        //If stream has not been created yet, create a new stream entity based on the data
        if (state.content?.stream == null) {
            state.content?.stream = stream
        } else {
            // An existing stream keeps its other fields, such as the playback id set on select;
            // only its URI, locations and metrics are replaced.
            state.content?.stream?.also { streamParsed ->
                streamParsed.contentUri = stream.contentUri
                streamParsed.streamableLocations = stream.streamableLocations
                streamParsed.nielsenMetrics = stream.nielsenMetrics
            }
        }

        //Record time to uri obtained
        val elapsedRealtime = elapsedRealtime
        // Only set when both a select time and a playback section exist; for example, selected at
        // 5000 ms with the URI at 6200 ms gives 1200 ms.
        playbackModel.selectedTime?.let { position ->
            state.playback?.also { it.uriObtainedMs = elapsedRealtime - position }
        }
        playbackModel.streamUriAcquiredTime = elapsedRealtime
    }
}
