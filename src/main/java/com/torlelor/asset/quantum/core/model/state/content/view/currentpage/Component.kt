/*
 * Describes one page component for Gson, with naming, position and typed value fields. Two shorter
 * constructors build components that carry an intValue and leave most other fields null.
 */
package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Component(
    @SerializedName("componentName")
    var componentName: String? = null,
    @SerializedName("uiName")
    var uiName: String? = null,
    @SerializedName("standardizedName")
    var standardizedName: String? = null,
    @SerializedName("pageSection")
    var pageSection: String? = null,
    @SerializedName("index")
    var index: Int? = null,
    @SerializedName("totalIndexCnt")
    var totalIndexCnt: Int? = null,
    @SerializedName("valueType")
    var valueType: String? = null,
    @SerializedName("stringValue")
    var stringValue: String? = null,
    @SerializedName("intValue")
    var intValue: Int? = null
) : BaseModel() {

    /**
     * Sets only componentName, valueType and intValue; uiName, standardizedName, pageSection,
     * index, totalIndexCnt and stringValue stay null.
     */
    constructor(
        componentName: String?,
        valueType: String?,
        intValue: Int?
    ) : this(
        componentName,
        null,
        null,
        null,
        null,
        null,
        valueType,
        null,
        intValue
    )

    /**
     * Like the three-argument form but with componentName also null, so only valueType and
     * intValue are set.
     */
    constructor(
        valueType: String?,
        intValue: Int?
    ) : this(
        null,
        null,
        null,
        null,
        null,
        null,
        valueType,
        null,
        intValue
    )
}
