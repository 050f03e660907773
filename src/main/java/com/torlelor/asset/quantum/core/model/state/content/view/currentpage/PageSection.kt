/*
 * Holds one page section's state, which the secondary constructor reads from a flat map and Gson
 * serializes under the shorter annotated names. A caller can check shouldPopulate on the map,
 * build an instance from it, and then merge that instance into an existing one so that only
 * supplied values overwrite.
 */
package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

data class PageSection(
    /** Section name */
    @SerializedName("name")
    var name: String? = null,

    /** Section index */
    @SerializedName("index")
    var index: Int? = null,

    /** Size (number/count) of items in Section */
    @SerializedName("numberOfItems")
    var numberOfItems: Int? = null,

    /** Section view display type */
    @SerializedName("displayType")
    var displayType: String? = null,

    /** Section item IDs that are currently displayed in the view */
    @SerializedName("allDisplayed")
    var allDisplayed: List<String>? = null
) : BaseModel() {

    /**
     * Each absent or null key leaves its field null. A present value of another type, such as a
     * Long under currPageSecIndex, makes its cast throw ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
        name = data["currPageSecName"] as String?,
        index = data["currPageSecIndex"] as Int?,
        numberOfItems = data["currPageSecItemCnt"] as Int?,
        displayType = data["currPageSecDisplayType"] as String?,
        allDisplayed = (data["pageSecAllDisplayed"])?.asListOf<String>()
    )

    /**
     * Copies only non-null fields, so merge can never clear a value: with this at name "A", index
     * 2 and an argument of name null, index 5, the result is name "A", index 5.
     */
    fun merge(pageSection: PageSection) {
        pageSection.name?.let { this.name = it }
        pageSection.index?.let { this.index = it }
        pageSection.numberOfItems?.let { this.numberOfItems = it }
        pageSection.displayType?.let { this.displayType = it }
        pageSection.allDisplayed?.let { this.allDisplayed = it }
    }

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // containsKey is true even for a key mapped to null, so such a map passes here yet
            // builds an instance whose fields are all null.
            return (data.containsKey("currPageSecName") ||
                    data.containsKey("currPageSecIndex") ||
                    data.containsKey("currPageSecItemCnt") ||
                    data.containsKey("currPageSecDisplayType") ||
                    data.containsKey("pageSecAllDisplayed"))
        }
    }
}
