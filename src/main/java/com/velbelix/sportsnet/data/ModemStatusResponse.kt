/*
 * Wraps the modem data that arrives under the JSON key WrappedResponse, for Moshi and for Android
 * parcels.
 */
package com.velbelix.sportsnet.data

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class ModemStatusResponse(
        @Json(name = "WrappedResponse")
        val wrappedResponse: UserModemData
) : Parcelable
