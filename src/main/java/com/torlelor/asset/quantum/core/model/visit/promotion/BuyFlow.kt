/*
 * Holds a promotion buy flow's eligibility flags, offer priority list and requested offer details,
 * built either by Gson from JSON or from a loose key-value map. The companion holds the map keys,
 * and shouldPopulate tells a caller whether a map carries any of them before it builds a BuyFlow
 * through the map constructor. Both paths use the same key names except for eligibility, which is
 * read as buyflowEligible from a map but as eligible from JSON.
 */
package com.torlelor.asset.quantum.core.model.visit.promotion

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

data class BuyFlow(

    @SerializedName("eligible")
    var eligible: Boolean? = null,

    @SerializedName("blacklistedFromFreePreview")
    var blacklistedFromFreePreview: Boolean? = null,

    @SerializedName("blacklistedFromFreeTrial")
    var blacklistedFromFreeTrial: Boolean? = null,

    @SerializedName("householdFoundInMarketingFile")
    var householdFoundInMarketingFile: Boolean? = null,

    @SerializedName("targetedOfferFound")
    var targetedOfferFound: Boolean? = null,

    @SerializedName("requestedFreePreviewDisabled")
    var requestedFreePreviewDisabled: Boolean? = null,

    @SerializedName("requestedOfferMatchedTargeted")
    var requestedOfferMatchedTargeted: Boolean? = null,

    @SerializedName("requestedOfferIsReturned")
    var requestedOfferIsReturned: Boolean? = null,

    @SerializedName("offerPriority")
    var offerPriority: List<String>? = null,

    @SerializedName("appPromoState")
    var appPromoState: String? = null,

    @SerializedName("requestedOfferId")
    var requestedOfferId: String? = null,

) : BaseModel() {

    /**
     * Reads each field by its companion key, so a missing key or a null value leaves that field
     * null, while a present value of another type makes its cast throw ClassCastException. For
     * example, a map holding only appPromoState mapped to a string gives a BuyFlow with that
     * string and every other field null.
     */
    constructor(
        data: Map<String, Any?>
    ) : this(
        eligible = data[BUYFLOW_ELIGIBLE] as Boolean?,
        blacklistedFromFreePreview = data[BLACKLISTEDFROMFREEPREVIEW] as Boolean?,
        blacklistedFromFreeTrial = data[BACKLISTEDFROMFREETRIAL] as Boolean?,
        householdFoundInMarketingFile = data[HOUSEHOLDFOUNDINMARKETINGFILE] as Boolean?,
        targetedOfferFound = data[TARGETEDOFFERFOUND] as Boolean?,
        requestedFreePreviewDisabled = data[REQUESTEDFREEPREVIEWDISABLED] as Boolean?,
        requestedOfferMatchedTargeted = data[REQUESTEDOFFERMATCHEDTARGETED] as Boolean?,
        requestedOfferIsReturned = data[REQUESTEDOFFERISRETURNED] as Boolean?,
        offerPriority = data[OFFER_PRIORITY]?.asListOf(),
        appPromoState = data[APPPROMOSTATE] as String?,
        requestedOfferId = data[REQUESTEDOFFERID] as String?
    )

    companion object {
        const val BUYFLOW_ELIGIBLE = "buyflowEligible"
        const val BLACKLISTEDFROMFREEPREVIEW = "blacklistedFromFreePreview"
        const val BACKLISTEDFROMFREETRIAL = "blacklistedFromFreeTrial"
        const val HOUSEHOLDFOUNDINMARKETINGFILE = "householdFoundInMarketingFile"
        const val TARGETEDOFFERFOUND = "targetedOfferFound"
        const val REQUESTEDFREEPREVIEWDISABLED = "requestedFreePreviewDisabled"
        const val REQUESTEDOFFERMATCHEDTARGETED = "requestedOfferMatchedTargeted"
        const val REQUESTEDOFFERISRETURNED = "requestedOfferIsReturned"
        const val OFFER_PRIORITY = "offerPriority"
        const val APPPROMOSTATE = "appPromoState"
        const val REQUESTEDOFFERID = "requestedOfferId"

        // Returns true when at least one of the eleven keys is present, even if it maps to null,
        // because it tests containsKey rather than values; an empty map returns false. This key
        // list has to stay in step with the keys the map constructor reads.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey(BUYFLOW_ELIGIBLE) ||
                    data.containsKey(BLACKLISTEDFROMFREEPREVIEW) ||
                    data.containsKey(BACKLISTEDFROMFREETRIAL) ||
                    data.containsKey(HOUSEHOLDFOUNDINMARKETINGFILE) ||
                    data.containsKey(TARGETEDOFFERFOUND) ||
                    data.containsKey(REQUESTEDFREEPREVIEWDISABLED) ||
                    data.containsKey(REQUESTEDOFFERMATCHEDTARGETED) ||
                    data.containsKey(REQUESTEDOFFERISRETURNED) ||
                    data.containsKey(OFFER_PRIORITY) ||
                    data.containsKey(APPPROMOSTATE) ||
                    data.containsKey(REQUESTEDOFFERID)
        }
    }
}
