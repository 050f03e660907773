/*
 * Nullable, mutable record of library and requirements versions and timings for a visit; each
 * @SerializedName pins the JSON key, so renaming a Kotlin property leaves the Gson output
 * unchanged.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Analytics(

    @SerializedName("libraryVersion")
    var libraryVersion: String? = null,

    @SerializedName("requirementsVersion")
    var requirementsVersion: String? = null,

    @SerializedName("libraryInitTimeMs")
    var libraryInitTimeMs: Int? = null,

    @SerializedName("requirementsResponseTimeMs")
    var requirementsResponseTimeMs: Int? = null,

    @SerializedName("requirementsSource")
    var requirementsSource: String? = null

) : BaseModel()
