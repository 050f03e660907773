/*
 * Models playback telemetry as a Gson-serializable object that can also be filled from a flat
 * key/value map. The map constructor reads raw keys, which often differ from the JSON names
 * (plbkStartedTs becomes playbackStartedTimestamp). It hands nested groups to their own classes
 * only when each one's shouldPopulate accepts the map. The companion shouldPopulate lets a caller
 * skip building a Playback when none of the keys it knows are present.
 */
package com.torlelor.asset.quantum.core.model.state

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.state.playback.BitRate
import com.torlelor.asset.quantum.core.model.state.playback.Buffer
import com.torlelor.asset.quantum.core.model.state.playback.Concurrency
import com.torlelor.asset.quantum.core.model.state.playback.Frames
import com.torlelor.asset.quantum.core.model.state.playback.HeartBeat
import com.torlelor.asset.quantum.core.model.state.playback.SegmentInfo
import com.torlelor.asset.quantum.core.model.state.playback.TrickPlay
import com.torlelor.asset.quantum.core.model.state.playback.VideoPlayerSettings
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

data class Playback(
    @SerializedName("trickPlay") var trickPlay: TrickPlay? = null,
    @SerializedName("bitRate") var bitRate: BitRate? = null,
    @SerializedName("playbackStartedTimestamp") var playbackStartedTimestamp: Long? = null,
    @SerializedName("heartBeat") var heartBeat: HeartBeat? = null,
    @SerializedName("segmentInfo") var segmentInfo: List<SegmentInfo>? = null,
    @SerializedName("tuneTimeMs") var tuneTimeMs: Long? = null,
    @SerializedName("uriObtainedMs") var uriObtainedMs: Long? = null,
    @SerializedName("bufferingTimeMs") var bufferingTimeMs: Int? = null,
    @SerializedName("segmentIsAd") var segmentIsAd: Boolean? = null,
    @SerializedName("playbackSelectedTimestamp") var playbackSelectedTimestamp: Long? = null,
    @SerializedName("daiEnabled") var daiEnabled: Boolean? = null,
    @SerializedName("retryAttempts") var retryAttempts: Int? = null,
    @SerializedName("retryTimeMs") var retryTimeMs: Long? = null,
    @SerializedName("retryCategory") var retryCategory: String? = null,
    @SerializedName("retryMethod") var retryMethod: String? = null,
    @SerializedName("playerSessionId") var playerSessionId: String? = null,
    @SerializedName("retriedErrorCode") var retriedErrorCode: String? = null,
    @SerializedName("totalSessionRetries") var totalSessionRetries: Int? = null,
    @SerializedName("concurrency") var concurrency: Concurrency? = null,
    @SerializedName("frames") var frames: Frames? = null,
    @SerializedName("drmCached") var drmCached: Boolean? = null,
    @SerializedName("capping") var capping: String? = null,
    @SerializedName("videoPlayerSettings") var videoPlayerSettings: VideoPlayerSettings? = null,
    @SerializedName("buffer") var buffer: Buffer? = null,
    @SerializedName("tuneType") var tuneType: String? = null,
    @SerializedName("viewPortResolution") var viewPortResolution: String? = null,
    @SerializedName("videoResolution") var videoResolution: String? = null,
    @SerializedName("maxVideoResolution") var maxVideoResolution: String? = null,
) : BaseModel() {

    // Scalar values are taken with nullable casts: a missing key yields null, but a present value
    // of another runtime type throws ClassCastException; for example, plbkRetryAttempts stored as
    // the Long 3L fails the cast to Int?. Some fields, such as heartBeat, tuneTimeMs,
    // retriedErrorCode and totalSessionRetries, are always null here, so they can only be set
    // afterwards through their setters. Nested objects are built only when their own
    // shouldPopulate returns true, which keeps empty sub-objects out of the model.
    constructor(
        data: Map<String, Any?>
    ) : this(
        trickPlay = if (TrickPlay.shouldPopulate(data)) TrickPlay(data) else null,
        bitRate = if (BitRate.shouldPopulate(data)) BitRate(data) else null,
        playbackStartedTimestamp = data["plbkStartedTs"] as Long?,
        heartBeat = null,
        tuneTimeMs = null,
        uriObtainedMs = null,
        bufferingTimeMs = null,
        segmentIsAd = null,
        playbackSelectedTimestamp = null,
        daiEnabled = data["daiEnabled"] as Boolean?,
        retryAttempts = data["plbkRetryAttempts"] as Int?,
        retryTimeMs = data["plbkRetryTimeMs"] as Long?,
        retryCategory = data["plbkRetryCategory"] as String?,
        retryMethod = data["plbkRetryMethod"] as String?,
        playerSessionId = data["plbkPlayerSessionId"] as String?,
        retriedErrorCode = null,
        totalSessionRetries = null,
        concurrency = if (Concurrency.shouldPopulate(data)) Concurrency(data) else null,
        frames = if (Frames.shouldPopulate(data)) Frames(data) else null,
        drmCached = data["drmCached"] as Boolean?,
        capping = data["playbackCapping"] as String?,
        videoPlayerSettings = if (VideoPlayerSettings.shouldPopulate(
                data
            )
        ) VideoPlayerSettings(data) else null,
        buffer = if (Buffer.shouldPopulate(data)) Buffer(data) else null,
        tuneType = data["tuneType"] as String?,
        viewPortResolution = data["viewPortResolution"] as String?,
        videoResolution = data["videoResolution"] as String?,
        maxVideoResolution = data["maxVideoResolution"] as String?,
        segmentInfo = data["plbkSegmentInfo"]?.asListOf<SegmentInfo>()
    )

    companion object {
        // Returns true as soon as any listed raw key, or any nested group's check, matches the
        // map, because the || chain short-circuits. For example, a map holding only "tuneType"
        // returns true, and Playback(map) then has tuneType set. The buffer group is tested by the
        // raw key plbkBufferLengthMs here, while the constructor calls Buffer.shouldPopulate. The
        // fields that the constructor fixes to null have no key in this check.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return  TrickPlay.shouldPopulate(data) || BitRate.shouldPopulate(data) ||
                    (data.containsKey("plbkSegmentInfo")) || (data.containsKey("plbkStartedTs")) ||
                    (data.containsKey("daiEnabled")) || (data.containsKey("plbkRetryAttempts")) ||
                    (data.containsKey("plbkRetryTimeMs")) || (data.containsKey("plbkRetryCategory")) ||
                    (data.containsKey("plbkRetryMethod")) || (data.containsKey("plbkPlayerSessionId")) ||
                    Concurrency.shouldPopulate(data) || Frames.shouldPopulate(data) ||
                    (data.containsKey("drmCached")) || (data.containsKey("playbackCapping")) ||
                    VideoPlayerSettings.shouldPopulate(data) || (data.containsKey("plbkBufferLengthMs")) ||
                    (data.containsKey("tuneType")) || (data.containsKey("viewPortResolution")) ||
                    (data.containsKey("videoResolution")) || (data.containsKey("maxVideoResolution"))
        }
    }
}
