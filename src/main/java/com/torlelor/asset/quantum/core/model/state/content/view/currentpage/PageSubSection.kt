/*
 * Holds one page subsection's state in the same way as PageSection, but under the currPageSubsec
 * and pageSubSec map keys. The secondary constructor reads the map, shouldPopulate tells whether
 * any of those five keys is present, and merge overlays a newer partial instance onto an existing
 * one.
 */
package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

data class PageSubSection(
    /** SubSection name */
    @SerializedName("name")
    var name: String? = null,

    /** SubSection index */
    @SerializedName("index")
    var index: Int? = null,

    /** Size (number/count) of items in SubSection */
    @SerializedName("numberOfItems")
    var numberOfItems: Int? = null,

    /** SubSection view display type */
    @SerializedName("displayType")
    var displayType: String? = null,

    /** SubSection item IDs that are currently displayed in the view */
    @SerializedName("allDisplayed")
    var allDisplayed: List<String>? = null
) : BaseModel() {

    /**
     * Missing or null entries become null fields. A value of an unexpected runtime type, for
     * example a String under currPageSubsecItemCnt, makes the cast throw ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
        name = data["currPageSubsecName"] as String?,
        index = data["currPageSubsecIndex"] as Int?,
        numberOfItems = data["currPageSubsecItemCnt"] as Int?,
        displayType = data["currPageSubsecDisplayType"] as String?,
        allDisplayed = (data["pageSubSecAllDisplayed"])?.asListOf<String>()
    )

    /**
     * A null in the argument keeps the current value: merging numberOfItems null, displayType
     * "grid" into numberOfItems 4, displayType "list" leaves numberOfItems 4, displayType "grid".
     */
    fun merge(pageSubSection: PageSubSection) {
        pageSubSection.name?.let { this.name = it }
        pageSubSection.index?.let { this.index = it }
        pageSubSection.numberOfItems?.let { this.numberOfItems = it }
        pageSubSection.displayType?.let { this.displayType = it }
        pageSubSection.allDisplayed?.let { this.allDisplayed = it }
    }

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // The key set here must match the one read by the secondary constructor, or a map
            // could pass this check while the constructor reads nothing. A key present with a null
            // value still counts.
            return (data.containsKey("currPageSubsecName") ||
                    data.containsKey("currPageSubsecIndex") ||
                    data.containsKey("currPageSubsecItemCnt") ||
                    data.containsKey("currPageSubsecDisplayType") ||
                    data.containsKey("pageSubSecAllDisplayed"))
        }
    }
}
