/*
 * Connects the sign-in interactor to the UI. The init block subscribes to the interactor's three
 * broadcast channels. Login and analytics states are copied into LiveData, and exceptions are
 * passed to the injected handler. The public actions forward to the interactor with one shared
 * scope, so any work they start ends when the view-model is cleared. The receiver re-checks the
 * modem status on connectivity broadcasts, but this class does not register it itself.
 */
package com.velbelix.sportsnet.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velbelix.lib.auth.AuthStateInteractor
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.sportsnet.data.AuthAnalyticState
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.ProviderJson
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import timber.log.Timber

class AuthViewModel(
    private val networkService: NetworkService,
    private val authInteractor: AuthStateInteractor,
    private val handler: CoroutineExceptionHandler
) : ViewModel() {

    /**
     * The scope uses viewModelScope's job and dispatcher, so every coroutine launched here is
     * cancelled in onCleared. Adding the handler means a failure in a launched coroutine is
     * reported to it instead of being rethrown.
     */
    private val scope = CoroutineScope(viewModelScope.coroutineContext + handler)

    private val authStateMutable = MutableLiveData<AuthState>()
    val authState: LiveData<AuthState> = authStateMutable

    private val authAnalyticStateMutable = MutableLiveData<AuthAnalyticState>()
    val authAnalyticState: LiveData<AuthAnalyticState> = authAnalyticStateMutable

    /**
     * This is the interactor's LiveData, shared as is, so modem checks started through
     * refreshSpectrumModemStatus show up here.
     */
    val isUserOnASpectrumModem: LiveData<Boolean> = authInteractor.isUserOnASpectrumModem

    /** Display name of the signed-in provider, empty while nobody is signed in. */
    val currentProvider: String
        get() = (authState.value as? AuthState.LoggedIn)?.loggedInData?.provider?.displayName ?: ""

    /** Re-checks the modem on a connectivity broadcast while a network is there. */
    val networkChangeBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.d("Network change: ${intent?.action}")
            // A broadcast can arrive while no network is up, and a modem check then would only
            // fail, so it is skipped.
            if (networkService.isNetworkAvailable) {
                refreshSpectrumModemStatus()
            }
        }
    }

    init {
        // All three subscriptions open before any collector starts, so no state sent after
        // construction is missed.
        val authStates = authInteractor.loginStateChannel.openSubscription()
        val analyticStates = authInteractor.loginAnalyticsStateChannel.openSubscription()
        val exceptions = authInteractor.exceptionChannel.openSubscription()
        // This assigns value rather than calling postValue, so it depends on the scope running on
        // the main dispatcher, which viewModelScope provides. consumeEach cancels the subscription
        // when the scope is cancelled.
        scope.launch { authStates.consumeEach { authStateMutable.value = it } }
        scope.launch { analyticStates.consumeEach { authAnalyticStateMutable.value = it } }
        // Exceptions from the channel are handed to the same handler that receives uncaught
        // coroutine failures, so both kinds reach one place.
        scope.launch { exceptions.consumeEach { handler.handleException(coroutineContext, it) } }
    }

    fun login() {
        authInteractor.loginAsync(scope)
    }

    fun logout() {
        authInteractor.logoutAsync(scope)
    }

    fun cancelLogin() {
        authInteractor.cancelLogin(scope)
    }

    /**
     * Returns whatever the interactor returns, unchanged.
     */
    fun consumeProviderList() = authInteractor.consumeProviderList(scope)

    fun selectProvider(provider: ProviderJson) {
        authInteractor.selectProviderAsync(scope, provider)
    }

    fun refreshSpectrumModemStatus() {
        // The call is launched in the scope so that a failure goes to the handler and the work
        // stops when the view-model is cleared.
        scope.launch { authInteractor.refreshSpectrumModemStatus() }
    }
}
