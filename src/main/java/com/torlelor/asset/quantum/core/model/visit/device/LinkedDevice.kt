/*
 * Carries a linked device's name, id and guide type, which Gson fills from the same-named JSON
 * keys, leaving null where a key is absent.
 */
package com.torlelor.asset.quantum.core.model.visit.device

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class LinkedDevice(

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("id")
    var id: String? = null,

    @SerializedName("guideType")
    var guideType: String? = null
) : BaseModel()
