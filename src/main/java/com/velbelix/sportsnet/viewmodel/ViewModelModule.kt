/*
 * Builds Koin modules that wire view models to the auth, player and streaming objects they depend
 * on. Each function returns a module for the app to load. Singletons keep auth state for the whole
 * process, while factories build a new instance on every lookup. Call-site values such as an
 * exception handler, a tablet flag, a stream URL or a concurrency flag arrive as positional Koin
 * parameters, so callers must pass them in the declared order and types.
 */
package com.velbelix.sportsnet.viewmodel

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.velbelix.lib.auth.AuthStateInteractor
import com.velbelix.lib.auth.adobe.AdobeAuthManager
import com.velbelix.lib.auth.adobe.AdobeAuthManagerDeps
import com.velbelix.lib.common.crypto.CryptoUtil
import com.velbelix.lib.media.player.AdobeSessionManager
import com.velbelix.lib.media.player.StreamStateInteractor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

object ViewModelModule {

    fun authViewModel(
        adobeAuthManagerDeps: AdobeAuthManagerDeps
    ) = module {
        // CryptoUtil is created lazily on the process lifecycle scope and handed out as a Deferred
        factory {
            // Because this is a factory, each resolution starts another async job on the
            // process-wide scope, which outlives any single screen.
            ProcessLifecycleOwner.get().lifecycleScope.async {
                CryptoUtil.getInstance(context = androidContext())
            }
        }

        single {
            AdobeAuthManager(
                context = androidContext(),
                cryptoUtil = get(),
                deps = adobeAuthManagerDeps
            )
        }

        // As a single, every consumer shares one auth state; modemStatusRepo must come from some
        // other loaded module.
        single {
            AuthStateInteractor(
                initScope = ProcessLifecycleOwner.get().lifecycleScope,
                adobeAuthManager = get(),
                modemStatusRepo = get()
            )
        }

        // Callers supply the handler with parametersOf(handler), and it goes straight to the view
        // model.
        viewModel { (handler: CoroutineExceptionHandler) ->
            AuthViewModel(
                networkService = get(),
                authInteractor = get(),
                handler = handler
            )
        }
    }

    fun playerViewModel() = module {
        viewModel { (isTablet: Boolean) ->
            PlayerViewModel(
                playerAnalytics = get(),
                isTablet = isTablet
            )
        }
    }

    fun streamViewModel() = module {
        // Each lookup builds a new session manager whose enforcement flag is chosen by the caller.
        factory { (concurrencyEnabled: Boolean) ->
            AdobeSessionManager(
                sessionApi = get(),
                authStateInteractor = get(),
                appStateProvider = get(),
                concurrencyEnforced = concurrencyEnabled
            )
        }

        // The session factory lambda captures concurrencyEnabled, so every session manager the
        // interactor asks for gets the flag given here.
        factory { (vodStreamUrl: String, concurrencyEnabled: Boolean) ->
            StreamStateInteractor(
                authStateInteractor = get(),
                liveStreamRepository = get(),
                vodStreamRepository = get(),
                adobeSessionManagerFactory = {
                    get<AdobeSessionManager>(parameters = { parametersOf(concurrencyEnabled) })
                },
                vodStreamUrl = vodStreamUrl
            )
        }

        viewModel { (vodStreamUrl: String, concurrencyEnabled: Boolean, handler: CoroutineExceptionHandler) ->
            StreamViewModel(
                streamStateInteractor = get {
                    // The URL comes before the flag to match the destructuring order of the
                    // StreamStateInteractor factory.
                    parametersOf(vodStreamUrl, concurrencyEnabled)
                },
                streamAnalytics = get(),
                networkExceptionHandler = handler
            )
        }
    }

    fun vodFeedViewModel() = module {
        viewModel { (handler: CoroutineExceptionHandler) ->
            VodFeedViewModel(vodStreamRepository = get(), networkExceptionHandler = handler)
        }
    }

    fun scheduleViewModel() = module {
        viewModel { (handler: CoroutineExceptionHandler) ->
            ScheduleViewModel(scheduleService = get(), networkExceptionHandler = handler)
        }
    }
}
