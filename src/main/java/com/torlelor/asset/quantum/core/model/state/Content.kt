/*
 * Builds a Content model from a flat map of ctnt-prefixed keys and hands nested groups to Stream,
 * Identifiers, Details and Programmer. The secondary constructor uses the same per-group checks as
 * shouldPopulate, so any group whose keys are absent stays null.
 */
package com.torlelor.asset.quantum.core.model.state

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.state.content.Details
import com.torlelor.asset.quantum.core.model.state.content.Identifiers
import com.torlelor.asset.quantum.core.model.state.content.Programmer
import com.torlelor.asset.quantum.core.model.state.content.Stream
import com.google.gson.annotations.SerializedName

/**
 * Gson names match the field names, not the ctnt-prefixed map keys, so JSON and map input use
 * different key sets.
 */
data class Content(
    @SerializedName("stream")
    var stream: Stream? = null,
    @SerializedName("identifiers")
    var identifiers: Identifiers? = null,
    @SerializedName("details")
    var details: Details? = null,
    @SerializedName("contentClass")
    var contentClass: String? = null,
    @SerializedName("contentFormat")
    var contentFormat: String? = null,
    @SerializedName("purchaseId")
    var purchaseId: String? = null,
    @SerializedName("rentalDurationHours")
    var rentalDurationHours: Int? = null,
    @SerializedName("rentalExpirationDate")
    var rentalExpirationDate: Long? = null,
    @SerializedName("programmer")
    var programmer: Programmer? = null
) : BaseModel() {
    companion object {

        /**
         * Uses containsKey, so a key mapped to null still makes this return true.
         */
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return Identifiers.shouldPopulate(data)
                    || Stream.shouldPopulate(data)
                    || Details.shouldPopulate(data)
                    || data.containsKey("ctntContentClass")
                    || data.containsKey("ctntContentFormat")
                    || data.containsKey("ctntPurchaseId")
                    || data.containsKey("ctntRntlDurHours")
                    || data.containsKey("ctntRntlExpDate")
                    || Programmer.shouldPopulate(data)
        }
    }

    /**
     * A missing key or null value gives null, but a value of another type throws
     * ClassCastException; for example, 48L under ctntRntlDurHours fails the Int cast.
     */
    constructor(data: Map<String, Any?>) : this(
        if (Stream.shouldPopulate(data)) Stream(data) else null,
        if (Identifiers.shouldPopulate(data)) Identifiers(data) else null,
        if (Details.shouldPopulate(data)) Details(data) else null,
        data["ctntContentClass"] as String?,
        data["ctntContentFormat"] as String?,
        data["ctntPurchaseId"] as String?,
        data["ctntRntlDurHours"] as Int?,
        data["ctntRntlExpDate"] as Long?,
        if (Programmer.shouldPopulate(data)) Programmer(data) else null
    )
}
