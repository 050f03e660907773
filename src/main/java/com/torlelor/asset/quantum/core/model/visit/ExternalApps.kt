/*
 * Describes one external app as three nullable Gson-mapped strings, each null until set or
 * deserialized.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class ExternalApps(
    @SerializedName("appVendor") var appVendor: String? = null,
    @SerializedName("appName") var appName: String? = null,
    @SerializedName("appStatus") var appStatus: String? = null
): BaseModel()
