/*
 * Carries device details as a Gson-mapped data class extending BaseModel. Every property is
 * nullable and defaults to null, so Kotlin also generates a no-argument constructor and any field
 * absent from the JSON stays null. The @SerializedName keys fix the JSON names even if a Kotlin
 * property is renamed.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.visit.device.LinkedDevice
import com.google.gson.annotations.SerializedName

/**
 * settings is declared MutableMap so its entries can be changed in place, while vendorId is a
 * read-only Map; linkedDevice is serialized as a nested object.
 */
data class Device(
    @SerializedName("vendorId") var vendorId: Map<String, String>? = null,
    @SerializedName("deviceFormFactor") var deviceFormFactor: String? = null,
    @SerializedName("deviceType") var deviceType: String? = null,
    @SerializedName("model") var model: String? = null,
    @SerializedName("operatingSystem") var operatingSystem: String? = null,
    @SerializedName("uuid") var uuid: String? = null,
    @SerializedName("availableStorage") var availableStorage: String? = null,
    @SerializedName("deviceBuild") var deviceBuild: String? = null,
    @SerializedName("linkedDevice") var linkedDevice: LinkedDevice? = null,
    @SerializedName("manufacturer") var manufacturer: String? = null,
    @SerializedName("settings") var settings: MutableMap<String, String>? = null,
    @SerializedName("playerDetails") var playerDetails: String? = null,
    @SerializedName("secondaryUuid") var secondaryUuid: String? = null,
    @SerializedName("androidDeviceId") var androidDeviceId: String? = null
): BaseModel() {

    companion object {

        /**
         * As const val, these strings are inlined into the code that reads them, so changing a
         * value means recompiling those callers; internal keeps them visible only within this
         * module.
         */
        internal const val SETTINGS_ZOOM_KEY = "zoom"
        internal const val SETTINGS_TEXT_SIZE_KEY = "textSize"
        internal const val SETTINGS_LARGE_TEXT_KEY = "largeText"
        internal const val SETTINGS_HIGH_CONTRAST_KEY = "highContrast"
        internal const val SETTINGS_VOICE_OVER_KEY = "voiceover"
        internal const val SETTINGS_TALKBACK_KEY = "talkBack"
        internal const val SETTINGS_INVERT_COLORS_KEY = "invertColors"
        internal const val SETTINGS_REDUCE_MOTION_KEY = "reduceMotion"
        internal const val SETTINGS_GREYSCALE_KEY = "greyscale"
        internal const val SETTINGS_SERVICES_KEY = "services"
    }

}
