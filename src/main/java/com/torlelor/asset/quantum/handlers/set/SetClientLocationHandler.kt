package com.torlelor.asset.quantum.handlers.set

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Location
import com.torlelor.asset.quantum.handlers.SetHandler

/**
 * Sets the client location only when the received data should populate a location.
 */
class SetClientLocationHandler(data: Map<String, Any?>) : SetHandler("setClientLocation", data) {
    override fun handleSet(visit: Visit, state: State) {
        // When shouldPopulate rejects the data, an existing location stays as it is.
        if (Location.shouldPopulate(data)) {
            val receivedLoc = Location(data)
            if (visit.location == null) {
                //If there is no location object in the visit, then set it with the received params
                visit.location = receivedLoc
            } else { //if there is already some location data in the visit, override only the received values.
                // Only non-null received coordinates overwrite, so a partial update keeps the
                // other stored coordinate.
                receivedLoc.clientLatitude?.let { visit.location?.clientLatitude = it }
                receivedLoc.clientLongitude?.let { visit.location?.clientLongitude = it }
            }
        }
    }
}
