package com.velbelix.sportsnet.di

import com.velbelix.lib.auth.adobe.AdobeAuthManagerDeps

import okhttp3.Interceptor

/**
 * Bundles the endpoints, interceptors and auth dependencies the module is built from, passed as
 * one value.
 */
data class ModuleData(
    val servicesHost: String,
    val liveStreamRequestUrl: String,
    val ravenHost: String,
    val vodFeedsUrl: String,
    val vodInfoUrl: String,
    val interceptors: List<Interceptor>,
    val adobeAuthManagerDeps: AdobeAuthManagerDeps,
    val behindModemUrl: String
)
