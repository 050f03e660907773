/*
 * Merges the permission settings from the event data into the visit's permission map.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class SetPermissionsHandler(data: Map<String, Any?>) : SetHandler(name = "setPermissionSettings", data = data) {

    override fun handleSet(visit: Visit, state: State) {
        // A value that is not a map counts as empty. The first call copies the settings into a
        // mutable map, and later calls overwrite matching keys: {cam=on} then {cam=off, mic=on}
        // gives {cam=off, mic=on}.
        val permissionSettings = data["permissionSettings"] as? Map<String, String> ?: mapOf()
        if (visit.permissionSettings == null) visit.permissionSettings = permissionSettings.toMutableMap()
        else visit.permissionSettings?.putAll(permissionSettings)
    }
}
