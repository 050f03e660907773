/*
 * Parcelable account modem info read by Moshi from the JSON keys IsOnPlant and AccountType, with
 * AccountType defaulting to null when absent.
 */
package com.velbelix.sportsnet.data

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class UserModemData(
    @Json(name = "IsOnPlant") val isOnPlant: Boolean,
    @Json(name = "AccountType") val accountType: String? = null
) : Parcelable
