/*
 * Identifies a visit's technician, set directly or read from a map whose keys match the serialized
 * names; a non-String value makes the cast throw.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Technician constructor(
    @SerializedName("techId") var techId: String? = null,
    @SerializedName("quadId") var quadId: String? = null
) : BaseModel() {

    // constructor for map
    constructor(data: Map<String, Any?>) : this(
        techId = data["techId"] as String?,
        quadId = data["quadId"] as String?
    )

    companion object {
        // True if either key is present, even when its value is null.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("techId") || data.containsKey("quadId")
        }
    }
}
