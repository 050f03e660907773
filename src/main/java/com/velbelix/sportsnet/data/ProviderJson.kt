/*
 * Describes a provider as it arrives in JSON, keeping the enabled flags as raw strings and turning
 * them into booleans on read.
 */
package com.velbelix.sportsnet.data

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class ProviderJson(
    val id: String,
    val applicationName: String,
    val displayName: String,
    @Json(name = "enabled")
    val enabledString: String,
    @Json(name = "enableInHome")
    val enableInHomeString: String?,
    val logoUrl: String) : Parcelable {

    val enabled: Boolean
        get() {
            return enabledString.equals(other = "true", ignoreCase = true)
        }

    /**
     * A null enableInHomeString gives false, as does any text other than "true" in any letter
     * case.
     */
    val enableInHome: Boolean
        get() {
            return enableInHomeString.equals(other = "true", ignoreCase = true)
        }
}
