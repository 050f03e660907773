/*
 * Reads two settings out of an untyped config map, using defaults when a key is missing.
 */
package com.torlelor.asset.quantum.core.model.helix

data class HelixConfig(
    val config: Map<String, Any?> = mapOf(ENABLE_ANALYTICS to true, CONFIG_CHECK_HEARTBEAT_SECONDS to 600.0),
    val specsHash: String = ""
) {
    fun enableAnalytics(): Boolean {
        return config[ENABLE_ANALYTICS] as Boolean? ?: true
    }

    fun configCheckHeartbeatSeconds(): Long {
        return try {
            val seconds = config[CONFIG_CHECK_HEARTBEAT_SECONDS] ?: 600L
            // A Double such as 600.9 truncates to 600, and any other type, such as a String, gives
            // 600.
            when (seconds) {
                is Int -> seconds.toLong()
                is Double -> seconds.toLong()
                is Long -> seconds
                else -> 600L
            }
        } catch (e: Exception) {
            600L
        }
    }

    companion object {
        private const val ENABLE_ANALYTICS = "enableAnalytics"
        private const val CONFIG_CHECK_HEARTBEAT_SECONDS = "configCheckHeartbeatSeconds"
    }
}
