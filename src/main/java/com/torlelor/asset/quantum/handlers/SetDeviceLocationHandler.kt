/*
 * Writes the device location from the event data onto the visit's connection through the
 * SetHandler hook, creating the connection when it is absent.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Connection

class SetDeviceLocationHandler(data: Map<String, Any?>) : SetHandler(name="setDeviceLocation", data = data) {

    override fun handleSet(visit: Visit, state: State) {
        if (visit.connection == null) visit.connection = Connection()
        // A missing key overwrites any earlier location with null.
        visit.connection?.deviceLocation = data["connectionDeviceLocation"] as String?
    }

}
