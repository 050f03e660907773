/*
 * Wraps a campaign id read from the map key campaignId, the same name it is serialized under.
 */
package com.torlelor.asset.quantum.core.model.visit.applicationdetails

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Campaign (
        @SerializedName("campaignId")
        var campaignId: String? = null
) : BaseModel() {

    constructor(data: Map<String, Any?>): this (
            data["campaignId"] as String?
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // The key's presence alone decides the result; its value is not inspected.
            return data.containsKey("campaignId")
        }
    }
}
