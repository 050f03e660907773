/*
 * Holds playback concurrency state, filled either by Gson through the serialized names or from a
 * flat map whose keys carry a "plbkConcurrency" prefix. Callers check shouldPopulate on the map,
 * then build with the map constructor; every field is nullable, so absent keys leave nulls.
 */
package com.torlelor.asset.quantum.core.model.state.playback

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

data class Concurrency(
    @SerializedName("event")
    var event: String? = null,
    @SerializedName("isBlocked")
    var isBlocked: Boolean? = null,
    @SerializedName("aegisCount")
    var aegisCount: Int? = null,
    @SerializedName("token")
    var token: String? = null,
    @SerializedName("policyMaxAegisLimit")
    var policyMaxAegisLimit: Int? = null,
    @SerializedName("policyType")
    var policyType: String? = null,
    @SerializedName("policyName")
    var policyName: String? = null,
    @SerializedName("networkPolicyNetworkIds")
    var networkPolicyNetworkIds: List<String>? = null,
    @SerializedName("policyContentTypes")
    var policyContentTypes: List<String>? = null,
) : BaseModel() {

    /**
     * Arguments bind by position, so their order must match the primary constructor's fields; a
     * missing key yields null, while a value of another type, such as a Long for an Int field,
     * throws ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this (
        data["plbkConcurrencyEvent"] as String?,
        data["plbkConcurrencyBlocked"] as Boolean?,
        data["plbkConcurrencyAegisCount"] as Int?,
        data["plbkConcurrencyToken"] as String?,
        data["plbkConcurrencyPolicyMaxAegisLimit"] as Int?,
        data["plbkConcurrencyPolicyType"] as String?,
        data["plbkConcurrencyPolicyName"] as String?,
        data["plbkConcurrencyPolicyNetworkIds"]?.asListOf(),
        data["plbkConcurrencyPolicyContentTypes"]?.asListOf()
    )

    companion object {
        // True when any of the nine keys is present, even with a null value; the order of checks
        // does not change the result.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("plbkConcurrencyEvent") ||
                data.containsKey("plbkConcurrencyBlocked") ||
                data.containsKey("plbkConcurrencyAegisCount") ||
                data.containsKey("plbkConcurrencyToken") ||
                data.containsKey("plbkConcurrencyPolicyMaxAegisLimit") ||
                data.containsKey("plbkConcurrencyPolicyName") ||
                data.containsKey("plbkConcurrencyPolicyType") ||
                data.containsKey("plbkConcurrencyPolicyNetworkIds") ||
                data.containsKey("plbkConcurrencyPolicyContentTypes")
        }
    }
}
