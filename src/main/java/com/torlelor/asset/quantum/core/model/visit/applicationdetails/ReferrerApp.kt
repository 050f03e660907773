/*
 * Builds a referrer application model from a flat map, renaming keys such as referrerAppType to
 * the serialized applicationType. A companion check tests for any of the same five keys.
 */
package com.torlelor.asset.quantum.core.model.visit.applicationdetails

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class ReferrerApp (
    @SerializedName("applicationType")
    var applicationType: String? = null,
    @SerializedName("applicationName")
    var applicationName: String? = null,
    @SerializedName("appIdentifier")
    var appIdentifier: String? = null,
    @SerializedName("visitId")
    var visitId: String? = null,
    @SerializedName("isActive")
    var isActive: Boolean? = null
) : BaseModel() {

    /**
     * Arguments are positional in declaration order; appIdentifer feeds appIdentifier, and a
     * wrongly typed value makes the cast throw.
     */
    constructor(data: Map<String, Any?>): this (
        data["referrerAppType"] as String?,
        data["referrerAppName"] as String?,
        data["appIdentifer"] as String?,
        data["referrerAppVisitId"] as String?,
        data["referrerAppIsActive"] as Boolean?
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // Returns true if at least one of the five keys exists, whatever its value.
            return data.containsKey("referrerAppType") ||
                    data.containsKey("referrerAppName") ||
                    data.containsKey("appIdentifer") ||
                    data.containsKey("referrerAppVisitId") ||
                    data.containsKey("referrerAppIsActive")
        }
    }

}
