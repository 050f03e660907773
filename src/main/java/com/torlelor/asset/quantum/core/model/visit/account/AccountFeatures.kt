/*
 * Collects six optional account feature flags from a flat map whose keys differ from the
 * serialized names. A companion check reports whether any of those keys is present.
 */
package com.torlelor.asset.quantum.core.model.visit.account

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class AccountFeatures (
    @SerializedName("boxless")
    var boxless: Boolean? = null,
    @SerializedName("cDvr")
    var cDvr: Boolean? = null,
    @SerializedName("accessibility")
    var accessibility: Boolean? = null,
    @SerializedName("smb")
    var smb: Boolean? = null,
    @SerializedName("forceTune")
    var forceTune: Boolean? = null,
    @SerializedName("appLaunchTakeover")
    var appLaunchTakeover: Boolean? = null
) : BaseModel() {

    /**
     * Each value is cast to Boolean?, so an absent or null key gives null and a non-Boolean value
     * throws ClassCastException.
     */
    constructor(data: Map<String, Any?>): this (
        data["accountFeaturesBoxless"] as Boolean?,
        data["accountFeaturesCdvr"] as Boolean?,
        data["accessibilityMode"] as Boolean?,
        data["accountFeaturesSmb"] as Boolean?,
        data["accountFeaturesForceTune"] as Boolean?,
        data["accountFeaturesAppLaunchTakeover"] as Boolean?
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // Any one of the six keys is enough; a map holding only accessibilityMode returns
            // true.
            return data.containsKey("accountFeaturesBoxless") ||
                    data.containsKey("accountFeaturesCdvr") ||
                    data.containsKey("accessibilityMode") ||
                    data.containsKey("accountFeaturesSmb") ||
                    data.containsKey("accountFeaturesForceTune") ||
                    data.containsKey("accountFeaturesAppLaunchTakeover")
        }
    }

}
