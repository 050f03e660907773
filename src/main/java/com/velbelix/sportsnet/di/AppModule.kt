/*
 * Builds the Koin module list for the app by combining local definitions with repository, player
 * and view-model modules from other objects. Runtime endpoints and interceptors come from
 * ModuleData and reach only the network repositories and the auth view model. Several definitions
 * hand out lambdas, so values are read when called rather than when injected.
 */
package com.velbelix.sportsnet.di

import com.velbelix.lib.common.AppConfig
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.isScreenMirroring
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.lib.media.player.PlayerModule
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.feedback.FeedbackService
import com.velbelix.sportsnet.network.FeedbackRepo
import com.velbelix.sportsnet.network.RepoModule
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.other.MirroringService
import com.velbelix.sportsnet.viewmodel.ViewModelModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

object AppModule {
    fun modules(data: ModuleData): List<Module> = listOf(
        mainConfig(),
        appState(),
        mirroringService(),
        feedbackService(),
        RepoModule.commonNetworkModules(),
        RepoModule.chronicleRepo(),
        RepoModule.feedbackRepo(),
        RepoModule.liveStreamRepository(data.servicesHost, data.liveStreamRequestUrl, data.interceptors),
        RepoModule.scheduleModule(data.ravenHost, data.interceptors),
        RepoModule.vodStreamRepository(data.vodFeedsUrl, data.vodInfoUrl, data.interceptors),
        RepoModule.sessionApi(),
        RepoModule.modemStatusRepo(data.behindModemUrl, data.interceptors),

        PlayerModule.playerAnalytics(),
        PlayerModule.streamAnalytics(),
        PlayerModule.scheduleService(),

        ViewModelModule.vodFeedViewModel(),
        ViewModelModule.authViewModel(data.adobeAuthManagerDeps),
        ViewModelModule.playerViewModel(),
        ViewModelModule.scheduleViewModel(),
        ViewModelModule.streamViewModel(),
    )

    private fun mainConfig() = module {
        // MainConfig is an object, so the singleton and the AppConfig binding resolve to that same
        // instance.
        single {
            MainConfig
        } bind AppConfig::class
    }

    private fun appState() = module {
        // Each resolution yields a lambda that reads AppStateService.appState on every call, so
        // holders see the current state rather than a snapshot.
        factory<() -> AppState> {
            { AppStateService.appState }
        }
    }

    private fun mirroringService() = module {
        // androidContext() runs inside the lambda, so Koin must have been started with an Android
        // context before MirroringService invokes it.
        single { MirroringService({ androidContext().isScreenMirroring() }) }
    }

    private fun feedbackService() = module {
        single {
            // get<NetworkService>() sits inside the metrics lambda, so it is resolved each time
            // the metrics are requested.
            FeedbackService(get<FeedbackRepo>(), { MainConfig.getFeedbackMetrics(get<NetworkService>()) })
        }
    }
}
