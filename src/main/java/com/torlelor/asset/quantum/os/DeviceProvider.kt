/*
 * Declares read-only access to device facts: accessibility flags, screen and storage details,
 * hardware identity, permission-style statuses for location and Bluetooth LE, device type and form
 * factor. The advertising id is the only member delivered asynchronously, as a Single.
 */
package com.torlelor.asset.quantum.os

import com.torlelor.asset.quantum.constants.device.DeviceFormFactor
import com.torlelor.asset.quantum.constants.device.DeviceType
import io.reactivex.Single

interface DeviceProvider {

    /**
     * Each status carries a string value, such as "notUsable", for callers that need text rather
     * than the enum name.
     */
    enum class PermissionStatus(val value: String) {
        NOT_PRESENT("notPresent"),
        NOT_USABLE("notUsable"),
        USABLE("usable")
    }

    val isTalkBackEnabled: Boolean
    val isVoiceOverEnabled: Boolean
    val isInvertedColors: Boolean
    val isZoomEnabled: Boolean
    val isReduceMotionEnabled: Boolean
    val isGrayScaleEnabled: Boolean
    val screenResolution: String
    val availableStorage: String
    val isLargeText: Boolean
    val textSize: Float
    val isHighContrastEnabled: Boolean
    val uuid: String
    val manufacturer: String
    val model: String
    val operatingSystem: String
    val locationStatus: PermissionStatus
    val gpsLocationStatus: PermissionStatus
    val bluetoothLeStatus: PermissionStatus
    val networkLocationStatus: PermissionStatus
    val type: DeviceType
    val voiceAssistServices: List<String>
    val formFactor: DeviceFormFactor
    /**
     * Unlike the other members, this may need work off the calling thread, so callers subscribe to
     * get the value.
     */
    val advertisingId: Single<String>
}
