/*
 * Exposes app configuration, with debug mode off unless an implementation overrides isDebug.
 */
package com.velbelix.lib.common

interface AppConfig {

    fun isDebug(): Boolean = false
}
