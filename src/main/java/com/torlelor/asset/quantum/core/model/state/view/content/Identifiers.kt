/*
 * Holds the string identifiers of a viewed content item, filled from a flat map or copied field by
 * field from the state-model Identifiers. The map constructor and shouldPopulate use the same
 * seven map keys, so an Identifiers built after shouldPopulate returns true came from a map
 * holding at least one of those keys.
 */
package com.torlelor.asset.quantum.core.model.state.view.content

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

class Identifiers(
        @SerializedName("dvrRecordingId")
        var dvrRecordingId: String? = null,

        @SerializedName("providerAssetId")
        var providerAssetId: String? = null,

        @SerializedName("platformSeriesId")
        var platformSeriesId: String? = null,

        @SerializedName("tmsSeriesId")
        var tmsSeriesId: String? = null,

        @SerializedName("tmsProgramId")
        var tmsProgramId: String? = null,

        @SerializedName("tmsGuideId")
        var tmsGuideId: String? = null,

        @SerializedName("tmsSeriesConnectorId")
        var tmsSeriesConnectorId: String? = null,

        @SerializedName("queryId")
        var queryId: String? = null
) : BaseModel() {
    /**
     * Map keys match the field names except queryId, which is read from "viewIdQueryId". An absent
     * key or a null value gives null, while a non-String value throws ClassCastException.
     * platformSeriesId has no map key here and keeps its null default.
     */
    constructor(data: Map<String, Any?>) : this(
            dvrRecordingId = data["dvrRecordingId"] as String?,
            providerAssetId = data["providerAssetId"] as String?,
            tmsSeriesId = data["tmsSeriesId"] as String?,
            tmsProgramId = data["tmsProgramId"] as String?,
            tmsGuideId = data["tmsGuideId"] as String?,
            tmsSeriesConnectorId = data["tmsSeriesConnectorId"] as String?,
            queryId = data["viewIdQueryId"] as String?
    )

    /**
     * Copies all eight fields, including platformSeriesId, from the state model.
     */
    constructor(identifier: com.torlelor.asset.quantum.core.model.state.content.Identifiers) : this(
            dvrRecordingId = identifier.dvrRecordingId,
            providerAssetId = identifier.providerAssetId,
            platformSeriesId = identifier.platformSeriesId,
            tmsSeriesId = identifier.tmsSeriesId,
            tmsProgramId = identifier.tmsProgramId,
            tmsGuideId = identifier.tmsGuideId,
            tmsSeriesConnectorId = identifier.tmsSeriesConnectorId,
            queryId = identifier.queryId
    )

    companion object {
        // Uses containsKey, so a key mapped to null still counts: {"viewIdQueryId": null} returns
        // true and yields an Identifiers whose fields are all null.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("tmsProgramId")
                    || data.containsKey("tmsGuideId")
                    || data.containsKey("tmsSeriesId")
                    || data.containsKey("providerAssetId")
                    || data.containsKey("dvrRecordingId")
                    || data.containsKey("tmsSeriesConnectorId")
                    || data.containsKey("viewIdQueryId")
        }
    }
}
