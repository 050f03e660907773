/*
 * Describes one message event, serialized by Gson, which can also be built from a loosely typed
 * map. Its map constructor hands the same map to Feature.shouldPopulate and Feature(data) for the
 * nested feature.
 */
package com.torlelor.asset.quantum.core.model.message

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Message(
    @SerializedName("name") var name: String? = null,
    @SerializedName("sequenceNumber") var sequenceNumber: Int? = null,
    @SerializedName("category") var category: String? = null,
    @SerializedName("timestamp") var timestamp: Long? = null,
    @SerializedName("triggeredBy") var triggeredBy: String? = null,
    @SerializedName("triggeredUsing") var triggeredUsing: String? = null,
    @SerializedName("context") var context: String? = null,
    @SerializedName("feature") var feature: Feature? = null,
    @SerializedName("eventCaseId") var eventCaseId: String? = null,
    @SerializedName("timeSinceLastEventMs") var timeSinceLastEventMs: Long = 0

) : BaseModel() {
    /**
     * Only six fields come from the map: name, sequenceNumber and timestamp stay null,
     * timeSinceLastEventMs stays 0, and a present value of the wrong type makes its cast throw
     * ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
        category = data["msgCategory"] as String?,
        triggeredBy = data["msgTriggeredBy"] as String?,
        triggeredUsing = data["msgTriggeredUsing"] as String?,
        context = data["msgContext"] as String?,
        feature = if (Feature.shouldPopulate(data)) Feature(data) else null,
        eventCaseId = data["eventCaseId"] as String?
    )
}
