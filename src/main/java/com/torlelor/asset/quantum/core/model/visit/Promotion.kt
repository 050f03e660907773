/*
 * Models a visit's promotion, built field by field or from a flat map whose date keys are
 * promoStartDate and promoEndDate, not startDate and endDate. A mistyped map value makes the cast
 * throw, and buyflow stays null unless BuyFlow.shouldPopulate accepts the map.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.visit.promotion.BuyFlow
import com.google.gson.annotations.SerializedName

data class Promotion constructor(
    @SerializedName("startDate") var startDate: Long? = null,
    @SerializedName("endDate") var endDate: Long? = null,
    @SerializedName("offerId") var offerId: String? = null,
    @SerializedName("promoId") var promoId: String? = null,
    @SerializedName("promoType") var promoType: String? = null,
    @SerializedName("buyflow") var buyflow: BuyFlow? = null,
) : BaseModel() {

    // constructor for map
    constructor(data: Map<String, Any?>) : this(
        startDate = data["promoStartDate"] as Long?,
        endDate = data["promoEndDate"] as Long?,
        offerId = data["offerId"] as String?,
        promoId = data["promoId"] as String?,
        promoType = data["promoType"] as String?,
        buyflow = if (BuyFlow.shouldPopulate(data)) BuyFlow(data) else null
    )

    companion object {
        // Returns true if the map holds any key that the map constructor reads, or if
        // BuyFlow.shouldPopulate accepts it, so callers can skip building an empty Promotion.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // Only key presence is tested, so a key mapped to null still counts.
            return data.containsKey("promoStartDate") || data.containsKey("promoEndDate") || data.containsKey("offerId")
                    || data.containsKey("promoId") || data.containsKey("promoType") || BuyFlow.shouldPopulate(data)
        }
    }
}
