package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * Gson serializes the field under the key trafficOriginId, the same key the map constructor reads.
 */
data class Isp(
    @SerializedName("trafficOriginId") var trafficOriginId: String? = null
): BaseModel() {

    /**
     * @param data map of [String] [Any]
     */
    constructor(data: Map<String, Any?>) : this(
        data["trafficOriginId"] as String?
    )

    /**
     * Call shouldPopulate before the map constructor, so an Isp is built only when the key is
     * present.
     */
    companion object {

        /**
         * @param data map of [String] [Any]
         *
         * @return true if [Isp] object can be constructed from [data], otherwise false
         */
        fun shouldPopulate(data: Map<String, Any?>): Boolean = data.containsKey("trafficOriginId")
    }
}
