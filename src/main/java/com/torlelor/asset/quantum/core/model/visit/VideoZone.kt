/*
 * Holds a visit's video zone data, a string-to-string details map plus division and lineup, each
 * null when unset.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class VideoZone constructor(
    @SerializedName("details") var details: Map<String, String>? = null,
    @SerializedName("division") var division: String? = null,
    @SerializedName("lineup") var lineup: String? = null
) : BaseModel()
