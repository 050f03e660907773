/*
 * Holds heartbeat timing values as nullable Longs, serialized by Gson under names equal to the
 * property names.
 */
package com.torlelor.asset.quantum.core.model.state.playback

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * Unlike Concurrency and Frames, it has no map constructor or shouldPopulate check.
 */
data class HeartBeat (
    @SerializedName("playPointTimestamp")
    var playPointTimestamp: Long? = null,
    @SerializedName("clockTimeElapsedMs")
    var clockTimeElapsedMs: Long? = null,
    @SerializedName("contentElapsedMs")
    var contentElapsedMs: Long? = null,
    @SerializedName("runningTotalContentElapsedMs")
    var runningTotalContentElapsedMs: Long? = null
) : BaseModel()
