package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * Holds the current page element fields, filled either from Gson using the serialized names or
 * from a flat key map through the secondary constructor.
 */
data class Elements(
    // String type = "currPageElemStdName" // String Element standardized name
    @SerializedName("standardizedName")
    var standardizedName: String? = null,

    // String type = "currPageElemUiName" // String Element UI name
    @SerializedName("uiName")
    var uiName: String? = null,

    // Integer type = "currPageElemItemCnt" // Integer Number of items available in this element
    @SerializedName("numberOfItems")
    var numberOfItems: Int? = null,

    // String type = "currPageElemType" // String Element type
    @SerializedName("elementType")
    var elementType: String? = null,

    // String type = "currPageElemParntllyBlockedItems" // String Parentally blocked items
    @SerializedName("parentallyBlockedItems")
    var parentallyBlockedItems: String? = null,

    // String type = "currPageElemEntitledItems" // String Entitled items
    @SerializedName("entitledItems")
    var entitledItems: String? = null,

    // Integer type = "currPageElemIndex" // Integer Index of the element
    @SerializedName("elementIndex")
    var elementIndex: Int? = null,

    // Integer type = "currPageElemIntValue" // Integer Track any other element specific integer values
    @SerializedName("elementIntValue")
    var elementIntValue: Int? = null,

    // String type = "currPageElemStrValue" // String Track any other element specific string values
    @SerializedName("elementStringValue")
    var elementStringValue: String? = null
) : BaseModel() {
    companion object {
        /**
         * True when at least one element key is present, even if its value is null, since only key
         * presence is checked.
         */
        fun shouldPopulate(
            data: Map<String, Any?>
        ): Boolean = data.containsKey("currPageElemStdName") ||
                data.containsKey("currPageElemUiName") ||
                data.containsKey("currPageElemItemCnt") ||
                data.containsKey("currPageElemType") ||
                data.containsKey("currPageElemParntllyBlockedItems") ||
                data.containsKey("currPageElemEntitledItems") ||
                data.containsKey("currPageElemIndex") ||
                data.containsKey("currPageElemIntValue") ||
                data.containsKey("currPageElemStrValue")
    }

    /**
     * Each key is read with an unchecked cast, so a value of the wrong runtime type (e.g. a Long
     * or a String under "currPageElemItemCnt") throws ClassCastException here; a missing key or
     * null value simply leaves the field null.
     */
    constructor(data: Map<String, Any?>) : this(
        data["currPageElemStdName"] as String?,
        data["currPageElemUiName"] as String?,
        data["currPageElemItemCnt"] as Int?,
        data["currPageElemType"] as String?,
        data["currPageElemParntllyBlockedItems"] as String?,
        data["currPageElemEntitledItems"] as String?,
        data["currPageElemIndex"] as Int?,
        data["currPageElemIntValue"] as Int?,
        data["currPageElemStrValue"] as String?
    )

    /**
     * Overlays only the non-null fields of the incoming elements onto this one, so a later partial
     * update never clears a value that was set earlier; a null can therefore not be written
     * through merge.
     */
    fun merge(elements: Elements) {
        elements.standardizedName?.let { standardizedName = it }
        elements.uiName?.let { uiName = it }
        elements.numberOfItems?.let { numberOfItems = it }
        elements.elementType?.let { elementType = it }
        elements.parentallyBlockedItems?.let { parentallyBlockedItems = it }
        elements.entitledItems?.let { entitledItems = it }
        elements.elementIndex?.let { elementIndex = it }
        elements.elementIntValue?.let { elementIntValue = it }
        elements.elementStringValue?.let { elementStringValue = it }
    }
}
