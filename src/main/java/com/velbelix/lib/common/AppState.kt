/*
 * Supplies default analytics context data, optionally tagged with an action.
 */
package com.velbelix.lib.common

interface AppState {

    fun getDefaultContextData(): HashMap<String, String>

    /**
     * Writes action into the map that getDefaultContextData returns, replacing any existing action
     * entry.
     */
    fun getDefaultContextData(action: String): HashMap<String, String> =
        getDefaultContextData().apply {
            this["action"] = action
        }
}
