/*
 * Retrofit interface for initializing, validating and deleting a streaming session, each call
 * sending the Authorization header and addressed by mvpd and user id.
 */
package com.velbelix.sportsnet.network.interfaces

import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface SessionApi {
    companion object {
        /**
         * The trailing slash makes relative paths such as "{mvpd}/{uid}" resolve beneath sessions/
         * instead of replacing that segment.
         */
        val baseUrl get() = "https://streams.adobeprimetime.com/v2/sessions/"
    }

    @POST("{mvpd}/{uid}")
    suspend fun intializeSession(
        @Header("Authorization") appid: String,
        @Path("mvpd") mvpd: String,
        @Path("uid") userID: String ): Response<Unit>

    /**
     * Validate and delete use the same path including the token and differ only in HTTP method.
     */
    @POST("{mvpd}/{uid}/{token}")
    suspend fun validateSession(
        @Header("Authorization") appid: String,
        @Path("mvpd") mvpd: String,
        @Path("uid") userID: String,
        @Path("token") session: String): Response<Unit>

    @DELETE("{mvpd}/{uid}/{token}")
    suspend fun deleteSession(
        @Header("Authorization") appid: String,
        @Path("mvpd") mvpd: String,
        @Path("uid") userID: String,
        @Path("token") session: String): Response<Unit>
}
