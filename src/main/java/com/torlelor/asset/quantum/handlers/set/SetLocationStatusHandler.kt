/*
 * Writes location permission statuses into the visit's permissionSettings map. When the data
 * carries a permissionSettings entry, that nested map is merged in whole and the four single
 * status keys are ignored. Otherwise each of the four keys that is present with a non-null value
 * is copied on its own.
 */
package com.torlelor.asset.quantum.handlers.set

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.handlers.SetHandler

/**
 * Sets the locationStatus value in visit as per information received.
 * Adding the data into permissionSettings map
 */
class SetLocationStatusHandler(data: Map<String, Any?>) : SetHandler("setLocationStatus", data) {

    override fun handleSet(visit: Visit, state: State) {

        if (data.containsKey("permissionSettings")) {
            (data["permissionSettings"] as? Map<String, String>)?.run {
                visit.permissionSettings.putAll(this)
            }
        } else {
            // Keys that are absent or null keep their earlier values. For example, sending only
            // gpsLocationStatus leaves locationStatus unchanged.
            val permissionSettings = visit.permissionSettings
            // separate values for locationStatus.
            data[BLE_LOCATION_STATUS]?.let {
                // A non-String value makes this cast throw, and the same holds for the three keys
                // below.
                permissionSettings[BLE_LOCATION_STATUS] = it as String
            }
            data[GPS_LOCATION_STATUS]?.let {
                permissionSettings[GPS_LOCATION_STATUS] = it as String
            }
            data[NETWORK_LOCATION_STATUS]?.let {
                permissionSettings[NETWORK_LOCATION_STATUS] = it as String
            }
            data[LOCATION_STATUS]?.let {
                permissionSettings[LOCATION_STATUS] = it as String
            }
        }

    }

    companion object {
        const val GPS_LOCATION_STATUS = "gpsLocationStatus"
        const val NETWORK_LOCATION_STATUS = "networkLocationStatus"
        const val BLE_LOCATION_STATUS = "bleLocationStatus"
        const val LOCATION_STATUS = "locationStatus"
    }
}
