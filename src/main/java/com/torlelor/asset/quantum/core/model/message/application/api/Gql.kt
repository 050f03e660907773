/*
 * Holds the GraphQL operation details for an API message, read from "gql"-prefixed keys in a
 * loosely typed map.
 */
package com.torlelor.asset.quantum.core.model.message.application.api

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Gql(
    @SerializedName("operationType")
    var operationType: String? = null,
    @SerializedName("operationName")
    var operationName: String? = null,
    @SerializedName("architecture")
    var architecture: String? = null
):BaseModel() {
    companion object {
        public fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return (data.containsKey("gqlOperationType") ||
                    data.containsKey("gqlOperationName"))
        }
    }
    /**
     * Architecture is never read from the map and is always null here. Both operation values must
     * be strings or null, or the cast throws.
     */
    constructor(data: Map<String, Any?>):this(
        data["gqlOperationType"] as String?,
        data["gqlOperationName"] as String?,
        null
    ) {}
}
