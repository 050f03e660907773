/*
 * Holds one settings entry: a title, and a url read from the JSON key urlString.
 */
package com.velbelix.sportsnet.data

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class SettingsOptionJson(
    val title: String,
    @Json(name = "urlString") val url: String,
) : Parcelable
