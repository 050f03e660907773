package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * Wraps one navigation name so each navigation level serializes as an object holding "name".
 */
data class Name( // currPageNavGlobalName currPageNavPrimaryName currPageNavSecondaryName
    // String type Navigation name
    @SerializedName("name")
    var name: String? = null
) : BaseModel()
