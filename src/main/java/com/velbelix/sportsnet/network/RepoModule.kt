/*
 * Builds Koin modules that wire the network layer: a shared HTTP cache and network service, then
 * one Retrofit API and its repository per feature. Each API module resolves the Cache and
 * NetworkService through get(), so the common module must be loaded in the same Koin graph.
 * provideRetrofit combines a base URL, those shared objects and a per-module interceptor list into
 * a Retrofit instance. The repository singletons receive the created API plus any URLs passed to
 * the module function.
 */
package com.velbelix.sportsnet.network

import android.app.Application
import com.velbelix.lib.common.AppConfig
import com.velbelix.lib.common.net.getConnectivityManager
import com.velbelix.sportsnet.network.interfaces.LiveStreamApi
import com.velbelix.sportsnet.network.interfaces.ModemStatusApi
import com.velbelix.sportsnet.network.interfaces.ScheduleApi
import com.velbelix.sportsnet.network.interfaces.SessionApi
import com.velbelix.sportsnet.network.interfaces.VodStreamApi
import okhttp3.Cache
import okhttp3.Interceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RepoModule {

    // Default OkHttpClient cache size - (10Mb)
    private const val CACHE_SIZE = 10L * 1024L * 1024L

    fun commonNetworkModules() = module {
        single<Cache> { provideCache(androidApplication()) }
        // Declared as a factory rather than a single, so the lookup runs again on every injection.
        factory { getConnectivityManager(androidContext()) }
        single { com.velbelix.lib.common.net.NetworkService(get<AppConfig>(), get()) }
    }

    fun chronicleRepo() = module {
        single { ChronicleRepo(get()) }
    }

    fun feedbackRepo() = module {
        single { FeedbackRepo(get()) }
    }

    fun liveStreamRepository(baseUrl: String, liveStreamRequestUrl:String, interceptors: List<Interceptor>) = module {
        // The Retrofit base URL comes from LiveStreamApi.baseUrl applied to the argument, while
        // liveStreamRequestUrl goes only to the repository.
        single<LiveStreamApi> { provideRetrofit(LiveStreamApi.baseUrl(baseUrl), get(), get(), interceptors).create(LiveStreamApi::class.java) }
        single { LiveStreamRepository(get(), liveStreamRequestUrl) }
    }

    fun scheduleModule(baseUrl: String, interceptors: List<Interceptor>) = module {
        single<ScheduleApi> { provideRetrofit(baseUrl, get(), get(), interceptors).create(ScheduleApi::class.java) }
        single { ScheduleRepository(get()) }
    }

    fun vodStreamRepository(vodFeedsUrl: String, vodInfoUrl: String, interceptors: List<Interceptor>) = module {
        // The base URL is fixed by VodStreamApi.baseUrl, so both URL arguments reach only the
        // repository.
        single<VodStreamApi> { provideRetrofit(VodStreamApi.baseUrl, get(), get(), interceptors).create(VodStreamApi::class.java) }
        single { VodStreamRepository(get(), vodFeedsUrl, vodInfoUrl) }
    }

    fun sessionApi() = module {
        // No extra interceptors are added, so this client runs only those already on the shared
        // builder.
        single<SessionApi> { provideRetrofit(SessionApi.baseUrl, get(), get(), emptyList()).create(SessionApi::class.java) }
    }

    fun modemStatusRepo(baseUrl: String, interceptors: List<Interceptor>) = module {
        single<ModemStatusApi> { provideRetrofit(baseUrl, get(), get(), interceptors).create(ModemStatusApi::class.java) }
        single { ModemStatusRepository(get()) }
    }

    /**
     * Provides an OkHttp Cache to be used by OkHttpClient
     */
    internal fun provideCache(application: Application): Cache {
        // Every Retrofit client built here shares this singleton, so their responses count against
        // one on-disk limit of 10,485,760 bytes.
        return Cache(application.getCacheDir(), CACHE_SIZE)
    }


    /**
     * Retrofit.Builder.baseUrl rejects a URL whose path does not end in a slash, so each module's
     * URL must end in one.
     */
    private fun provideRetrofit(tvMvpdUrl: String, cache: Cache, service: com.velbelix.lib.common.net.NetworkService, interceptors: List<Interceptor>, convertors: List<Converter.Factory> = listOf()): Retrofit{

        var builder = Retrofit.Builder()
                .baseUrl(tvMvpdUrl)

        // These factories are registered before Moshi, and Retrofit tries factories in order, so
        // they take precedence and lenient Moshi acts as the fallback.
        convertors.forEach {
            builder.addConverterFactory(it)
        }
        val retrofit = builder
                .addConverterFactory(MoshiConverterFactory.create(service.defaultMoshi).asLenient())
                .client(service.httpClientBuilder.build().newBuilder().cache(cache).apply {
                    // Interceptors are appended after those of the shared builder, so they run
                    // after those and in list order. Each Retrofit gets its own copy of the
                    // builder, so a list added here reaches only this client.
                    interceptors().addAll(interceptors)
                }.build())
                .build()
        return retrofit
    }
}
