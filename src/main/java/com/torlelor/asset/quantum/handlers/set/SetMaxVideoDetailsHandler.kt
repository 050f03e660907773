/*
 * Applies maximum video limits from the data. The bitrate goes onto the shared playback model, and
 * the resolution goes onto the state's playback.
 */
package com.torlelor.asset.quantum.handlers.set

import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.handlers.SetHandler

/**
 *  This handler is used for setting video's maximum data configurations.
 */
class SetMaxVideoDetailsHandler(private val playbackModel: PlaybackModel, data: Map<String, Any?>) :
    SetHandler("setMaxVideoDetails", data) {
    override fun handleSet(visit: Visit, state: State) {
        // Missing keys reset both values to null. The resolution is written only when
        // state.playback already exists, because it is not created here.
        playbackModel.maxBitrateBps = data["maxBitRateBps"] as Int?
        state.playback?.maxVideoResolution = data["maxVideoResolution"] as String?
    }
}
