/*
 * Maps the flat key accountBulkMduClass onto a model serialized as bulkMduClass.
 */
package com.torlelor.asset.quantum.core.model.visit.account

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class AccountDetails (
    @SerializedName("bulkMduClass")
    var bulkMduClass: String? = null
) : BaseModel() {

    constructor(data: Map<String, Any?>): this (
        data["accountBulkMduClass"] as String?
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // Checks only key presence, so a key mapped to null still returns true.
            return data.containsKey("accountBulkMduClass")
        }
    }

}
