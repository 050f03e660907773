/*
 * Gives option key strings; REALTIME is an internal val rather than a const because it reads
 * EventOptions.REALTIME.value, which is not a compile-time constant.
 */
package com.torlelor.asset.quantum.constants

object Options {
    const val EVENT_TYPE = "eventType"
    internal val REALTIME = EventOptions.REALTIME.value
    const val TIMESTAMP = "timestamp"
    const val SET_VALUE = "setValue"
    const val FORCE_TRANSITION_TO = "forceTransitionTo"
    const val PLAYLIST = "playlist"
    const val IS_RECOVERY = "isRecovery"
}
