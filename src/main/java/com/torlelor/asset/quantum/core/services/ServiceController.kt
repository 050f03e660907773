/*
 * Builds Retrofit clients for the CDN and collector endpoints, and every client shares one OkHttp
 * client created on first use. Each create call makes a fresh Retrofit instance for the given base
 * URL, with an RxJava2 call adapter and a Gson converter. That is why CdnService methods can
 * return Single and collector calls return Call.
 */
package com.torlelor.asset.quantum.core.services

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Service controller for the various types of services in Helix.
 *
 */
@Suppress("LocalVariableName")
object ServiceController {

    /**
     * Both timeouts are in seconds and are applied only in createHttpClient.
     */
    private const val DEFAULT_CONNECT_TIMEOUT = 30L
    private const val DEFAULT_READ_TIMEOUT = 20L

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still build a single
     * client.
     */
    private val okHttpClient by lazy {
        createHttpClient()
    }

    fun createCdnService(endpoint: String): CdnService {
        return generateBuilder(endpoint, okHttpClient).build().create(CdnService::class.java)
    }

    fun createCollectorService(endpoint: String): CollectorService {
        return generateBuilder(endpoint, okHttpClient).build().create(CollectorService::class.java)
    }

    /**
     * Create the OkHttp instance.
     */
    internal fun createHttpClient(): OkHttpClient {
        // The interceptor keeps its default level, which logs nothing.
        val logging = HttpLoggingInterceptor()

        return OkHttpClient.Builder()
            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(logging)
            .build()
    }

    private fun generateBuilder(endpoint: String, client: OkHttpClient): Retrofit.Builder {
        return Retrofit.Builder()
            .baseUrl(endpoint)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
    }
}
