/*
 * Runs the same start handling as PlaybackStartHandler but reports the event under the name
 * playbackStartAfterRetry.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.PlaybackModel

class PlaybackStartAfterRetryHandler(
    data: Map<String, Any?>, options: Map<EventOptions, Any?>?,
    playbackModel: PlaybackModel
) : PlaybackStartHandler(data, options, playbackModel, "playbackStartAfterRetry")
