/*
 * Copies the autoAccessEnabled value from the data into the visit's settings map, creating the map
 * first when it is null.
 */
package com.torlelor.asset.quantum.handlers.set

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.handlers.SetHandler

class SetAutoAccessHandler(data: Map<String, Any?>) : SetHandler("setAutoAccessEnabled", data) {

    override fun handleSet(visit: Visit, state: State) {
        // A missing or null value leaves the settings untouched; any other value is stored as
        // text, so a Boolean true becomes "true".
        data[AUTO_ACCESS_ENABLED_KEY]?.let {
            if (visit.settings == null) {
                visit.settings = mutableMapOf()
            }
            visit.settings?.set(AUTO_ACCESS_ENABLED_KEY, it.toString())
        }
    }

    companion object {
        private const val AUTO_ACCESS_ENABLED_KEY = "autoAccessEnabled"
    }
}
