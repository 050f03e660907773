/*
 * Maps a flat data map's custom-prefixed keys onto a custom event section, building source code
 * info only when its own check passes.
 */
package com.torlelor.asset.quantum.core.model.message

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.message.customevents.SourceCodeInfo
import com.google.gson.annotations.SerializedName

data class Custom(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("domain")
    var domain: String? = null,
    @SerializedName("level")
    var level: String? = null,
    @SerializedName("sourceCodeInfo")
    var sourceCodeInfo: SourceCodeInfo? = null,
    @SerializedName("message")
    var message: Map<String, Any?>? = null
) : BaseModel() {
    companion object {
        /**
         * True when any custom key is present, even one holding null, or when the source code info
         * check passes.
         */
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("customName") || data.containsKey("customDomain") || data.containsKey("customLevel") || SourceCodeInfo.shouldPopulate(data) || data.containsKey("customMessage")
        }
    }

    /**
     * A missing or null key becomes null, but a present value of another type makes its cast
     * throw; the message map's type arguments go unchecked.
     */
    constructor(data: Map<String, Any?>) : this(
        name = data["customName"] as String?,
        domain = data["customDomain"] as String?,
        level = data["customLevel"] as String?,
        sourceCodeInfo = if (SourceCodeInfo.shouldPopulate(data)) SourceCodeInfo(data) else null,
        message = data["customMessage"] as Map<String, Any?>?
    )
}
