package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * The map constructor casts each value to String?, so a missing key gives null but a non-string
 * value throws ClassCastException.
 */
data class Location(
    @SerializedName("clientLatitude") var clientLatitude: String? = null,
    @SerializedName("clientLongitude") var clientLongitude: String? = null
): BaseModel() {

    /**
     * @param data map of [String] [Any]
     */
    constructor(data: Map<String, Any?>) : this(
        data["clientLatitude"] as String?,
        data["clientLongitude"] as String?
    )

    companion object {

        /**
         * @param data map of [String] [Any]
         *
         * @return true if [Location] object can be constructed from [data], otherwise false
         */
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // One coordinate is enough; the other is left null.
            return data.containsKey("clientLatitude") || data.containsKey("clientLongitude")
        }
    }
}
