/*
 * Maps each device form factor to its lowercase string value.
 */
package com.torlelor.asset.quantum.constants.device

enum class DeviceFormFactor(val value: String) {
    PHONE("phone"), TABLET("tablet")
}
