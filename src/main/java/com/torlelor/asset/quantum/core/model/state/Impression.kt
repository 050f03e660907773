/*
 * Holds one impression's fields under their Gson names. It can be built from arguments or from a
 * flat map whose keys carry an "impression" prefix and differ from the field names, such as
 * impressionProgramId feeding tmsProgramId. shouldPopulate decides whether a map has enough
 * impression data. The map constructor needs "impressionId" to hold a String, because casting a
 * missing or null value to a non-null String throws.
 */
package com.torlelor.asset.quantum.core.model.state

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * Data container class for the Impression.
 */
data class Impression(

    @SerializedName("id")
    var id: String? = null,

    @SerializedName("campaignId")
    var campaignId: String? = null,

    @SerializedName("location")
    var location: String? = null,

    @SerializedName("tmsProgramId")
    var tmsProgramId: String? = null,

    @SerializedName("tmsSeriesId")
    var tmsSeriesId: String? = null,

    @SerializedName("width")
    var width: Int? = null,

    @SerializedName("height")
    var height: Int? = null,

    @SerializedName("interaction")
    var interaction: String? = null,

    @SerializedName("impressionType")
    var impressionType: String? = null,

    @SerializedName("locationTmsGuideId")
    var locationTmsGuideId: String? = null

) : BaseModel() {


    /**
     * Declared outside the primary constructor, so the data-class equals, hashCode, toString and
     * copy ignore it, and the map constructor leaves it null.
     */
    @SerializedName("viewedTime")
    var viewedTime: Int? = null


    /**
     * Constructor to create the Impression component.
     * The "impressionId" entry is required.
     * @param data map object
     */
    constructor(data: Map<String, Any?>) : this(

        data["impressionId"] as String,
        data["impressionCampaignId"] as String?,
        data["impressionLocation"] as String?,
        data["impressionProgramId"] as String?,
        data["impressionSeriesId"] as String?,
        data["impressionWidth"] as Int?,
        data["impressionHeight"] as Int?,
        data["impressionInteraction"] as String?,
        data["impressionType"] as String?,
        data["impressionLocationTmsGuideId"] as String?
    )

    companion object {
        // Requires impressionId plus at least one other impression key: a map with only
        // impressionId gives false, and one with impressionId and impressionWidth gives true. Only
        // the presence of keys is tested, not their values or types.
        fun shouldPopulate(data: Map<String, Any?>): Boolean = data.containsKey("impressionId") &&
                (data.containsKey("impressionCampaignId") ||
                        data.containsKey("impressionLocation") ||
                        data.containsKey("impressionProgramId") ||
                        data.containsKey("impressionSeriesId") ||
                        data.containsKey("impressionWidth") ||
                        data.containsKey("impressionHeight") ||
                        data.containsKey("impressionInteraction") ||
                        data.containsKey("impressionType") ||
                        data.containsKey("impressionLocationTmsGuideId"))
    }
}
