/*
 * Optional upper limits on video size, bitrate and frame rate, each defaulting to null.
 */
package com.quaradex.camp.common

data class TrackSelectorConfiguration(
    val maxVideoSize: MaxVideoResolution? = null,
    val maxVideoBitrate: Int? = null,
    val maxVideoFrameRate: Int? = null
) {
    class MaxVideoResolution(val width: Int, val height: Int)
}
