/*
 * Holds ExoPlayer settings; the two selector configs may be null, frame dropping defaults to None,
 * and Player.EXOPLAYER constructors take this type.
 */
package com.quaradex.camp.common

data class ExoPlayerConfiguration(
    val bufferConfig: BufferConfiguration = BufferConfiguration(),
    val adaptiveTrackSelectionConfig: AdaptiveTrackSelectionConfiguration? = null,
    val trackSelectorConfig: TrackSelectorConfiguration? = null,
    val frameDropAlgorithmConfig: FrameDropAlgorithmConfiguration = None,
    val allowDecoderFallbacks: Boolean = false
) : PlayerConfiguration()
