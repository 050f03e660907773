/*
 * Carries a version string that Gson maps from the JSON field named Android.
 */
package com.torlelor.asset.quantum.core.model.helix

import com.google.gson.annotations.SerializedName

 open class HelixVersion(
        @SerializedName("Android") val version: String
)
