/*
 * Holds one API call's details (response, timing, retries, host, nested GraphQL data) as a
 * Gson-serializable model built from a flat key/value map. The companion check is meant to run
 * first, so a caller can leave the model null when no relevant key exists. The secondary
 * constructor then copies each map entry into a field, under a different JSON name. The nested Gql
 * part follows the same check-then-build pattern on the same map.
 */
package com.torlelor.asset.quantum.core.model.message.application

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.message.application.api.Gql
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so any key missing from the source map simply
 * stays null, and Gson writes the names given in each annotation.
 */
data class Api(
    @SerializedName("responseCode")
    var responseCode: String? = null,

    @SerializedName("responseText")
    var responseText: String? = null,

    @SerializedName("responseTimeMs")
    var responseTimeMs: Int? = null,

    @SerializedName("host")
    var host: String? = null,

    @SerializedName("path")
    var path: String? = null,

    @SerializedName("httpVerb")
    var httpVerb: String? = null,

    @SerializedName("apiCached")
    var apiCached: Boolean? = null,

    @SerializedName("queryParameters")
    var queryParameters: String? = null,

    @SerializedName("clientServiceResult")
    var clientServiceResult: String? = null,

    @SerializedName("traceId")
    var traceId: String? = null,

    @SerializedName("retry")
    var retry: Boolean? = null,

    @SerializedName("retryCount")
    var retryCount: Int? = null,

    @SerializedName("maxRetryCount")
    var maxRetryCount: Int? = null,

    @SerializedName("responseSize")
    var responseSize: Int? = null,

    @SerializedName("dataCenter")
    var dataCenter: String? = null,

    @SerializedName("willRetry")
    var willRetry: Boolean? = null,

    @SerializedName("reportedHeaders")
    var reportedHeaders: String? = null,

    @SerializedName("gql")
    var gql: Gql? = null,

    @SerializedName("architecture")
    var architecture: String? = null
) : BaseModel() {

    /**
     * The check is static so callers can test a map before constructing anything.
     */
    companion object {
        // True when the map holds any key this model reads.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // The keys tested are the map's input names, not the serialized names; for example
            // "appApiRetryCnt" feeds retryCount, "clientServiceResult" has no prefix, and any key
            // Gql recognizes also counts.
            return data.containsKey("appApiResponseCode") || data.containsKey("appApiResponseText") ||
                    data.containsKey("appApiResponseTimeMs") || data.containsKey("appApiHost") || data.containsKey("appApiHost") ||
                    data.containsKey("appApiPath") || data.containsKey("appApiHttpVerb") ||
                    data.containsKey("appApiCached") || data.containsKey("appApiQueryParameters") ||
                    data.containsKey("clientServiceResult") || data.containsKey("appApiTraceId") ||
                    data.containsKey("appApiRetry") || data.containsKey("appApiRetryCnt") ||
                    data.containsKey("appApiMaxRetryCnt") || data.containsKey("appApiResponseSize") ||
                    data.containsKey("appApiDataCenter") || data.containsKey("appApiWillRetry") ||
                    data.containsKey("apiReportedHeaders") || Gql.shouldPopulate(data) || data.containsKey("apiArchitecture")
        }
    }

    /**
     * Only responseCode and traceId go through toString, so a numeric 200 becomes "200". Every
     * other entry is cast with as, which throws ClassCastException when a non-null value has
     * another type, such as a Long 200L read as Int?.
     */
    constructor(data: Map<String, Any?>) : this(
        responseCode = data["appApiResponseCode"]?.toString(),
        responseText = data["appApiResponseText"] as String?,
        responseTimeMs = data["appApiResponseTimeMs"] as Int?,
        host = data["appApiHost"] as String?,
        path = data["appApiPath"] as String?,
        httpVerb = data["appApiHttpVerb"] as String?,
        apiCached = data["appApiCached"] as Boolean?,
        queryParameters = data["appApiQueryParameters"] as String?,
        clientServiceResult = data["clientServiceResult"] as String?,
        traceId = data["appApiTraceId"]?.toString(),
        retry = data["appApiRetry"] as Boolean?,
        retryCount = data["appApiRetryCnt"] as Int?,
        maxRetryCount = data["appApiMaxRetryCnt"] as Int?,
        responseSize = data["appApiResponseSize"] as Int?,
        dataCenter = data["appApiDataCenter"] as String?,
        willRetry = data["appApiWillRetry"] as Boolean?,
        reportedHeaders = data["apiReportedHeaders"] as String?,
        gql = if (Gql.shouldPopulate(data)) Gql(data) else null,
        architecture = data["apiArchitecture"] as String?
    )
}
