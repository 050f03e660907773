package com.torlelor.asset.quantum.core.services

import com.torlelor.asset.quantum.core.model.Bulk
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The Interface for the collector service. This is responsible for sending the
 * batch of events to the collector.
 *
 */
interface CollectorService {
    /**
     * No path on the annotation, so the full target comes from url at call time and may differ
     * from the base URL the service was built with.
     */
    @POST
    @Headers("Content-Type: application/json")
    fun track(@Url url: String, @Header("Authorization") authorization: String?, @Body body: Bulk): Call<ResponseBody>
}
