/*
 * Two retry categories, each exposing its string form through value.
 */
package com.torlelor.asset.quantum.constants

enum class RetryCategory(val value: String) {
    STREAM_INIT("streamInit"),
    BROKEN_STREAM("brokenStream")
}
