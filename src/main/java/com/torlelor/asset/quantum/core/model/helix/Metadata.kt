/*
 * Holds four string fields that Gson maps to JSON keys of the same names, with empty-string
 * defaults when they are omitted in Kotlin.
 */
package com.torlelor.asset.quantum.core.model.helix

import com.google.gson.annotations.SerializedName

data class Metadata(
    @SerializedName("appName") val appName: String = "",
    @SerializedName("appType") val appType: String = "",
    @SerializedName("domain") val domain: String = "",
    @SerializedName("customer") val customer: String = ""
)
