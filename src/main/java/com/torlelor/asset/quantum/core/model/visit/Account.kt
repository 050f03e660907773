/*
 * Describes the visiting account, filled from a flat key-value map whose keys partly differ from
 * the Gson names: timeZone, entitlements and oauthToken come from keys with an "account" prefix.
 * The nested features and details are built from the same map only when their own shouldPopulate
 * accepts it; otherwise they stay null.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.visit.account.AccountDetails
import com.torlelor.asset.quantum.core.model.visit.account.AccountFeatures
import com.google.gson.annotations.SerializedName

data class Account(
        @SerializedName("accountFeatures")
        var accountFeatures: AccountFeatures? = null,

        @SerializedName("timeZone")
        var timeZone: String? = null,

        @SerializedName("details")
        var details: AccountDetails? = null,

        @SerializedName("entitlements")
        var entitlements: String? = null,

        @SerializedName("id")
        var id: String? = null,

        @SerializedName("accountNumber")
        var accountNumber: String? = null,

        @SerializedName("oauthToken")
        var oauthToken: String? = null,

        @SerializedName("trustedAuthId")
        var trustedAuthId: String? = null,

        @SerializedName("configurationFactors")
        var configurationFactors: String? = null,

        @SerializedName("accountGUID")
        var accountGUID: String? = null,

        @SerializedName("tvProvider")
        var tvProvider: String? = null

) : BaseModel() {
    /**
     * Every scalar is read with a nullable String cast, so a missing key gives null and a
     * non-String value throws ClassCastException. id is not read from the map and stays null. For
     * {"accountTimeZone": "UTC"}, only timeZone is set, plus any nested part whose check passes.
     */
    constructor(data: Map<String, Any?>) : this(
            accountFeatures = if (AccountFeatures.shouldPopulate(data)) AccountFeatures(data) else null,
            timeZone = data["accountTimeZone"] as String?,
            details = if (AccountDetails.shouldPopulate(data)) AccountDetails(data) else null,
            entitlements = data["accountEntitlements"] as String?,
            accountNumber = data["accountNumber"] as String?,
            oauthToken = data["accountOauthToken"] as String?,
            trustedAuthId = data["trustedAuthId"] as String?,
            configurationFactors = data["configurationFactors"] as String?,
            accountGUID = data["accountGUID"] as String?,
            tvProvider = data["tvProvider"] as String?
    )
}
