/*
 * Pairs each Android device kind with its camel-case string value.
 */
package com.torlelor.asset.quantum.constants.device

enum class DeviceType(val value: String) {
    ANDROID_PHONE("androidPhone"), ANDROID_TABLET("androidTablet")
}
