package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Modal(
    // String type = "modalName" Modal Name
    @SerializedName("name")
    var name: String? = null,

    // String type = "modalText" Modal Text
    @SerializedName("text")
    var text: String? = null,

    // String type = "modalType" Modal Type
    @SerializedName("modalType")
    var modalType: String? = null,

    // Integer type =   "modalLoadTimeMs" Modal Load time in ms
    @SerializedName("loadTimeMs")
    var loadTimeMs: Int? = null
) : BaseModel() {
    companion object {
        /**
         * Checks key presence only, so a key mapped to null still counts.
         */
        fun shouldPopulate(
            data: Map<String, Any?>
        ): Boolean = data.containsKey("modalName") ||
                data.containsKey("modalText") ||
                data.containsKey("modalType") ||
                data.containsKey("modalLoadTimeMs")
    }

    /**
     * Casts are unchecked, so a non-String text value or a non-Int load time throws
     * ClassCastException; absent keys give null fields.
     */
    constructor(data: Map<String, Any?>) : this(
        data["modalName"] as String?,
        data["modalText"] as String?,
        data["modalType"] as String?,
        data["modalLoadTimeMs"] as Int?
    )
}
