/*
 * Lists the option keys that an event can carry.
 */
package com.torlelor.asset.quantum.constants

/**
 * [EventOptions] option keys, each identified by its string value.
 */
enum class EventOptions(val value: String) {
    SET_VALUE("setValue"),
    PLAYLIST("playlist"),
    IS_RECOVERY("isRecovery"),
    TIMESTAMP("timestamp"),
    REALTIME("realtime"),
    FORCE_TRANSITION_TO("forceTransitionTo");

    companion object {
        /**
         * Walks values() in declaration order and returns the first exact, case-sensitive match.
         * An unmatched string throws IllegalArgumentException instead of returning null.
         */
        fun getEventOptionByValue(value: String): EventOptions {
            values().forEach {
                if (value == it.value) {
                    return it
                }
            }
            throw IllegalArgumentException("no value found for $value")
        }
    }
}
