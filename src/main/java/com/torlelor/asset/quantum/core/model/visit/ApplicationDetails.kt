/*
 * Describes the application behind a visit for Gson mapping: DRM flag, referrer link and location,
 * name, type and version strings, a backgrounded timestamp, a free-form environment map, and
 * nested Campaign and ReferrerApp objects. Every property is a nullable var defaulting to null, so
 * any subset can be filled in after construction, and JSON keys come from @SerializedName rather
 * than property names.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.visit.applicationdetails.Campaign
import com.torlelor.asset.quantum.core.model.visit.applicationdetails.ReferrerApp
import com.google.gson.annotations.SerializedName

data class ApplicationDetails(

    @SerializedName("drmEnabled")
    var drmEnabled: Boolean? = null,

    @SerializedName("referrerLink")
    var referrerLink: String? = null,

    @SerializedName("referrerLocation")
    var referrerLocation: String? = null,

    @SerializedName("applicationName")
    var applicationName: String? = null,

    @SerializedName("applicationType")
    var applicationType: String? = null,

    @SerializedName("appVersion")
    var appVersion: String? = null,

    @SerializedName("venonaVersion")
    var venonaVersion: String? = null,

    @SerializedName("appBackgroundedTimestamp")
    var appBackgroundedTimestamp: Long? = null,

    @SerializedName("environment")
    var environment: Map<String, Any?>? = null,

    @SerializedName("venonaRequirementsVersion")
    var venonaRequirementsVersion: String? = null,

    @SerializedName("campaign")
    var campaign: Campaign? = null,

    @SerializedName("referrerApp")
    var referrerApp: ReferrerApp? = null
) : BaseModel() {

    /**
     * ENVIRONMENT_NAME_KEY is a compile-time constant on the companion, readable as
     * ApplicationDetails.ENVIRONMENT_NAME_KEY without an instance.
     */
    companion object {
        const val ENVIRONMENT_NAME_KEY = "environmentName"
    }
}
