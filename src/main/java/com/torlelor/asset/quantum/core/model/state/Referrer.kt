/*
 * Holds a referrer's instance link, location and campaign id, set from arguments or from a map
 * whose keys start with a capital "Instance".
 */
package com.torlelor.asset.quantum.core.model.state

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * Data container class for the Referrer.
 */
data class Referrer(

    @SerializedName("instanceLink")
    var instanceLink: String? = null,

    @SerializedName("instanceLocation")
    var instanceLocation: String? = null,

    @SerializedName("instanceCampaignId")
    var instanceCampaignId: String? = null

) : BaseModel() {

    /**
     * Constructor to create the referrer model object.
     * @param data map object
     */
    constructor(data: Map<String, Any?>) : this(

        data["InstanceLink"] as String?,
        data["InstanceLocation"] as String?,
        data["InstanceCampaignId"] as String?
    )


    companion object {
        // True when any one of the three keys exists; unlike Impression, no key is required, and
        // the map constructor accepts missing or null values, though a non-String value still
        // fails its cast.
        fun shouldPopulate(data: Map<String, Any?>): Boolean = data.containsKey("InstanceLink") ||
                data.containsKey("InstanceLocation") ||
                data.containsKey("InstanceCampaignId")
    }

}
