package com.torlelor.asset.quantum.core.services

import com.torlelor.asset.quantum.core.model.helix.HelixConfig
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

/**
 * Interface for the CDN service
 *
 */
interface CdnService {
    // Get the app's config
    @GET("{appName}/{appType}/cfg_{reqVersion}.json")
    @Headers("Accept: application/json")
    fun getConfig(@Path("appName") appName: String,
                  @Path("appType") appType: String,
                  @Path("reqVersion") version: String
    ): Single<HelixConfig>

    // Get the spec. The response from this endpoint is a raw response body which then needs to
    // be mapped to the model manually
    @GET("{appName}/{appType}/{reqVersion}.json")
    @Headers("Accept: application/json")
    fun getSpecs(@Path("appName") appName: String,
                 @Path("appType") appType: String,
                 @Path("reqVersion") version: String
    ): Single<ResponseBody>
}
