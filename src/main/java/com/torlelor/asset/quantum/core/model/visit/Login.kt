/*
 * Holds login state for a visit as a Gson-mapped model. failedAttempts starts at 0, and every
 * other field is null until it is set.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Login constructor(
    @SerializedName("failedAttempts") var failedAttempts: Int = 0,
    @SerializedName("loginDurationMs") var loginDurationMs: Long? = null,
    @SerializedName("loginCompletedTimestamp") var loginCompletedTimestamp: Long? = null,
    @SerializedName("oauthExpirationTimestamp") var oauthExpirationTimestamp: Long? = null,
    @SerializedName("authAttemptId") var authAttemptId: String? = null
) : BaseModel()
