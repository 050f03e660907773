/*
 * Builds an application error record from a loosely typed map whose keys mostly carry an "app"
 * prefix, while Gson writes the fields under the unprefixed names given in the annotations.
 * Callers can use shouldPopulate first, so the record is only built when the map holds at least
 * one relevant key.
 */
package com.torlelor.asset.quantum.core.model.message.application

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Error(
    @SerializedName("errorType")
    var errorType: String? = null,
    @SerializedName("errorCode")
    var errorCode: String? = null,
    @SerializedName("errorMessage")
    var errorMessage: String? = null,
    @SerializedName("errorExtras")
    var errorExtras: Map<String, String>? = null,
    @SerializedName("crashThreadID")
    var crashThreadID: String? = null,
    @SerializedName("crashReason")
    var crashReason: String? = null,
    @SerializedName("clientErrorCode")
    var clientErrorCode: String? = null
):BaseModel() {
    companion object {
        /**
         * This only checks that a key is present, so a key mapped to null still returns true.
         */
        public fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return (data.containsKey("appErrorType") ||
                    data.containsKey("appErrorCode") ||
                    data.containsKey("appErrorMessage") ||
                    data.containsKey("appErrorExtras") ||
                    data.containsKey("crashThreadID") ||
                    data.containsKey("crashReason") ||
                    data.containsKey("appClientErrorCode"))
        }

        // Converts every extra value to its string form
        private fun stringify(data: Map<String, Any?>?): Map<String, String>? {
            // A null extras map gives null, and a null value becomes the text "null"; for example
            // {"retry": 3} becomes {"retry": "3"}.
            return data?.mapValues { it.value.toString() }
        }
    }

    /**
     * Codes go through toString, so a numeric 404 becomes "404". The text fields are cast
     * strictly, so a non-string value there throws. Extras use a safe cast, so a non-map value
     * gives null extras.
     */
    constructor(data: Map<String, Any?>):this(
        data["appErrorType"] as String?,
        data["appErrorCode"]?.toString(),
        data["appErrorMessage"] as String?,
        stringify(data["appErrorExtras"] as? Map<String, Any?>),
        data["crashThreadID"] as String?,
        data["crashReason"] as String?,
        data["appClientErrorCode"]?.toString()
    ) {}
}
