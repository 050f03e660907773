/*
 * Describes one visit as a record that Gson maps to and from JSON, with each property bound to the
 * key in its SerializedName annotation, so Kotlin names can change without changing the wire
 * format. Nested sections such as device, login, connection and account use the visit subpackage
 * types, while settings and permissionSettings are flat string-to-string maps. Every property is a
 * mutable var with a default, so an instance can start empty and be filled in one field at a time.
 */
package com.torlelor.asset.quantum.core.model

import com.torlelor.asset.quantum.core.model.visit.Account
import com.torlelor.asset.quantum.core.model.visit.Analytics
import com.torlelor.asset.quantum.core.model.visit.ApplicationDetails
import com.torlelor.asset.quantum.core.model.visit.Connection
import com.torlelor.asset.quantum.core.model.visit.Device
import com.torlelor.asset.quantum.core.model.visit.ExternalApps
import com.torlelor.asset.quantum.core.model.visit.Isp
import com.torlelor.asset.quantum.core.model.visit.Location
import com.torlelor.asset.quantum.core.model.visit.Login
import com.torlelor.asset.quantum.core.model.visit.Promotion
import com.torlelor.asset.quantum.core.model.visit.Technician
import com.torlelor.asset.quantum.core.model.visit.VideoZone
import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin also generates a no-argument
 * constructor, which lets Gson create the object and keep the defaults for keys the JSON lacks.
 * Most fields default to null, meaning unknown, but permissionSettings starts as an empty mutable
 * map and firstLaunch as false. Data class equals and copy() cover every property, and copy()
 * shares the same map and list instances rather than duplicating them.
 */
data class Visit(
    @SerializedName("device")
    var device: Device? = null,

    @SerializedName("login")
    var login: Login? = null,

    @SerializedName("videoZone")
    var videoZone: VideoZone? = null,

    @SerializedName("connection")
    var connection: Connection? = null,

    @SerializedName("account")
    var account: Account? = null,

    @SerializedName("settings")
    var settings: MutableMap<String, String>? = null,

    @SerializedName("screenResolution")
    var screenResolution: String? = null,

    @SerializedName("visitId")
    var visitId: String? = null,

    @SerializedName("previousVisitId")
    var previousVisitId: String? = null,

    @SerializedName("visitStartTimestamp")
    var visitStartTimestamp: Long? = null,

    @SerializedName("visitStartupTimeMs")
    var visitStartupTimeMs: Long? = null,

    @SerializedName("applicationDetails")
    var applicationDetails: ApplicationDetails? = null,

    @SerializedName("mirroring")
    var mirroring: Boolean? = null,

    @SerializedName("experimentUuids")
    var experimentUuids: List<String>? = null,

    @SerializedName("variantUuids")
    var variantUuids: List<String>? = null,

    @SerializedName("externalApps")
    var externalApps: List<ExternalApps>? = null,

    @SerializedName("permissionSettings")
    var permissionSettings: MutableMap<String, String> = mutableMapOf(),

    @SerializedName("appSessionId")
    var appSessionId: String? = null,

    @SerializedName("inFocus")
    var inFocus: Boolean? = null,

    @SerializedName("chromecastEnabled")
    var chromecastEnabled: Boolean? = null,

    @SerializedName("analytics")
    var analytics: Analytics? = null,

    @SerializedName("firstLaunch")
    var firstLaunch: Boolean? = false,

    @SerializedName("promotion")
    var promotion: Promotion? = null,

    @SerializedName("isp")
    var isp: Isp? = null,

    @SerializedName("technician")
    var technician: Technician? = null,

    @SerializedName("appliedConfigs")
    var appliedConfigs: String? = null,

    @SerializedName("privateAppliedConfigs")
    var privateAppliedConfigs: String? = null,

    @SerializedName("additionalInformation")
    var additionalInformation: String? = null,

    @SerializedName("location")
    var location: Location? = null,
) : BaseModel()
