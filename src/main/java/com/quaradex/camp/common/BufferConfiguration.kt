/*
 * Holds buffer thresholds in milliseconds, defaulting to a 15000 minimum and a 50000 maximum.
 */
package com.quaradex.camp.common

data class BufferConfiguration(
        val minBufferMs: Int = 15000,
        val maxBufferMs: Int = 50000,
        val bufferForPlaybackMs: Int = 2500,
        val bufferForPlaybackAfterRebufferMs: Int = 5000
)
