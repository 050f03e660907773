/*
 * Retrofit interface that requests the modem status as JSON from the relative v1/on-plant path.
 */
package com.velbelix.sportsnet.network.interfaces

import com.velbelix.sportsnet.data.ModemStatusResponse
import retrofit2.http.GET
import retrofit2.http.Headers

interface ModemStatusApi {
    @Headers("Accept: application/json")
    @GET("v1/on-plant")
    suspend fun getSpectrumModemStatus(): ModemStatusResponse
}
