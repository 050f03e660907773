package com.velbelix.sportsnet.di

import com.velbelix.lib.auth.adobe.AdobeAuthManagerDeps
import com.velbelix.sportsnet.other.ResponseAnalyticsInterceptor

import okhttp3.Interceptor

/**
 * Bundles the endpoints, interceptors and auth dependencies the module is built from, passed as
 * one value. The interceptors join every API client but the session API's; by default they
 * report each API call to Quantum.
 */
data class ModuleData(
    val servicesHost: String,
    val liveStreamRequestUrl: String,
    val ravenHost: String,
    val vodFeedsUrl: String,
    val vodInfoUrl: String,
    val interceptors: List<Interceptor> = listOf(ResponseAnalyticsInterceptor()),
    val adobeAuthManagerDeps: AdobeAuthManagerDeps,
    val behindModemUrl: String
)
