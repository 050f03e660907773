/*
 * Runs provider login and authorization through AdobeAuthManager and publishes each step as an
 * AuthState on loginStateChannel, with analytics outcomes on loginAnalyticsStateChannel. At
 * construction a startup job refreshes the modem flag, registers the app and, if a session already
 * exists, preauthorizes one resource. loginAsync cancels that job and runs login(). login() either
 * authorizes directly or publishes the provider list and suspends on a stored continuation.
 * selectProviderAsync or cancelLogin later resumes that continuation. authorize and preauthorize
 * both publish a pending LoggedIn state before their network call and the outcome after it.
 */
package com.velbelix.lib.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velbelix.lib.auth.adobe.AdobeAuthManager
import com.velbelix.lib.auth.adobe.AdobeAuthManagerListener
import com.velbelix.lib.auth.adobe.AuthenticationResult
import com.velbelix.lib.auth.analytics.AuthAnalytics
import com.velbelix.lib.common.isNotNullAndIsActive
import com.velbelix.sportsnet.data.AuthAnalyticState
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.network.ModemStatusRepository

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel

import timber.log.Timber

/**
 * Implements AdobeAuthManagerListener so the manager can report cancelled authentication through
 * onAuthCancel; the listener is registered at the end of init.
 */
class AuthStateInteractor(
    initScope: CoroutineScope,
    internal val adobeAuthManager: AdobeAuthManager,
    private val modemStatusRepo: ModemStatusRepository
) : AdobeAuthManagerListener {

    /**
     * Holds the login started by loginAsync while it runs, so concurrent callers share one
     * Deferred; the completion handler resets it to null.
     */
    private var authDeferred: Deferred<AuthState>? = null
    /**
     * Conflated, so a new subscriber gets only the latest state; login() and the loginAsync
     * completion handler read that value back through valueOrNull.
     */
    val loginStateChannel = ConflatedBroadcastChannel<AuthState>()
    val loginAnalyticsStateChannel = ConflatedBroadcastChannel<AuthAnalyticState>()
    /**
     * Set only while login() is suspended waiting for a provider choice. Each resumer nulls it
     * right after resuming, so a later call finds nothing to resume.
     */
    private var selectProviderContinuation: Continuation<AuthState>? = null

    /**
     * Stays false until refreshSpectrumModemStatus finishes; getLoggedInData copies the current
     * value into every LoggedInData it builds.
     */
    private val _isUserOnASpectrumModem = MutableLiveData(false)
    val isUserOnASpectrumModem: LiveData<Boolean> = _isUserOnASpectrumModem

    val exceptionChannel: BroadcastChannel<Exception> =
        adobeAuthManager.exceptionChannel

    private var preLoginJob: Job? = null

    init {
        preLoginJob = initScope.launch {
            // isSoftLogin = true marks this Pending as the silent startup check rather than a
            // provider-page request.
            loginStateChannel.trySend(AuthState.Pending(isSoftLogin = true))
            // Awaiting here makes the modem flag settle before getLoggedInData reads it further
            // down.
            async {
                refreshSpectrumModemStatus()
            }.await()
            // A failed registration, a missing session or a missing selected provider each end the
            // startup job with NotLoggedIn.
            val resAdobeReg = adobeAuthManager.registerApp()
            if (!resAdobeReg) {
                loginStateChannel.trySend(AuthState.NotLoggedIn)
                return@launch
            }
            if (!adobeAuthManager.isAuthenticated()) {
                loginStateChannel.trySend(AuthState.NotLoggedIn)
                return@launch
            } else {
                val loggedInData = getLoggedInData()
                if (loggedInData == null) {
                    loginStateChannel.trySend(AuthState.NotLoggedIn)
                    return@launch
                }
                // preauthorize already publishes its outcome; this send publishes the same final
                // value again.
                preauthorize(loggedInData).let {
                    loginStateChannel.trySend(it)
                }
            }
        }
        adobeAuthManager.setListener(this)
    }

    fun loginAsync(scope: CoroutineScope): Deferred<AuthState> {
        Timber.v("loginAsync started")
        val oldAuthDeferred = authDeferred
        // A second call while a login is still running, for example while the provider page is
        // open, gets the same Deferred instead of starting another login.
        if (oldAuthDeferred != null && oldAuthDeferred.isNotNullAndIsActive()) {
            Timber.d("Returned old authDeferred")
            return oldAuthDeferred
        }
        val newDeferred = scope.async {
            //Cancel login job if it exists and attempt to login here
            if (preLoginJob.isNotNullAndIsActive()) {
                Timber.d("Canceling preLoginJob")
                // cancelAndJoin waits for the startup job to finish, so its trySends cannot
                // interleave with the states that login() publishes.
                preLoginJob?.cancelAndJoin()
                Timber.d("didCancel")
                preLoginJob = null
            }
            Timber.d("Attempting to log in")
            return@async login()
        }
        authDeferred = newDeferred
        // On failure or cancellation this repairs the published state. Pending, including Pending
        // carrying providers, becomes NotLoggedIn. A LoggedIn whose authorization is still pending
        // becomes LoggedIn with the same data and Failure. NotLoggedIn is left as it is.
        newDeferred.invokeOnCompletion {
            authDeferred = null
            if (it != null) {
                Timber.e(it)
                when (val stateValue = loginStateChannel.valueOrNull) {
                    null, is AuthState.Pending -> {
                        loginStateChannel.trySend(AuthState.NotLoggedIn)
                    }
                    is AuthState.LoggedIn -> {
                        if (stateValue.isPending()) {
                            loginStateChannel.trySend(
                                AuthState.LoggedIn(
                                    stateValue.loggedInData,
                                    AuthState.AuthorizeState.Failure
                                )
                            )
                        }
                    }
                    AuthState.NotLoggedIn -> {}
                }
            }
            Timber.v("loginAsync finished")
        }
        return newDeferred
    }

    /* Tells the AuthStateInteractor that you've successfully consumed
    *  the AuthState.Pending giving access to the ProviderPage.
    * */
    fun consumeProviderList(scope: CoroutineScope) {
        // Replaces the conflated Pending that carried the provider list with a Pending built
        // without it, so later readers no longer receive that list.
        scope.launch {
            loginStateChannel.trySend(AuthState.Pending())
        }
    }

    //It is up to you to make sure you're not 1. already selecting a provider or 2. not logged in
    fun selectProviderAsync(scope: CoroutineScope, provider: ProviderJson): Job {
        return scope.launch {
            // selectProvider publishes its result itself. Resuming the continuation then completes
            // the waiting login(), so loginAsync's Deferred ends with the same state. When no
            // login is waiting, only the channel changes.
            val resultAuthState = selectProvider(provider)
            selectProviderContinuation?.resume(resultAuthState)
            selectProviderContinuation = null
        }
    }

    fun cancelLogin(scope: CoroutineScope): Job {
        return scope.launch {
            // Publishes NotLoggedIn and ends any waiting login() with that state, then clears the
            // manager's selected provider.
            loginStateChannel.trySend(AuthState.NotLoggedIn)
            selectProviderContinuation?.resume(AuthState.NotLoggedIn)
            selectProviderContinuation = null
            clearSelectedProvider()
        }
    }

    /**
     * Re-checks the session without showing providers. A failed check publishes and returns
     * NotLoggedIn; otherwise authorize runs with wasPreviouslyAuthorized set to true.
     */
    suspend fun silentlyCallAuthorized(): AuthState {
        //Check if authenticated
        val isAuthenticated = adobeAuthManager.isAuthenticated()
        if (!isAuthenticated) {
            loginStateChannel.trySend(AuthState.NotLoggedIn)
            return AuthState.NotLoggedIn
        }
        //try to authorize
        val loggedInData = getLoggedInData()
        if (loggedInData == null) {
            loginStateChannel.trySend(AuthState.NotLoggedIn)
            return AuthState.NotLoggedIn
        }
        return authorize(loggedInData, true).apply {
            loginStateChannel.trySend(this)
        }
    }

    /**
     * Returns null when the manager has no selected provider. Otherwise it builds the data from
     * the manager's user fields plus the modem flag, using false if the LiveData value is null.
     */
    suspend fun getLoggedInData(): AuthState.LoggedIn.LoggedInData? {
        return coroutineScope {
            val adobeProvider = async { adobeAuthManager.getSelectedProvider() }.await()
                ?: return@coroutineScope null.also {
                    Timber.e("getSelectedProvider returned null")
                }
            return@coroutineScope AuthState.LoggedIn.LoggedInData(
                adobeProvider,
                adobeAuthManager.getUserZip(adobeProvider),
                adobeAuthManager.getUserHouseholdId(),
                adobeAuthManager.getUserUpstreamId(),
                adobeAuthManager.getUserId(),
                isUserOnASpectrumModem.value ?: false
            )
        }
    }

    /**
     * Any exception from the repository is logged and treated as not being on the modem.
     */
    suspend fun refreshSpectrumModemStatus() {
        try {
            _isUserOnASpectrumModem.setValue(modemStatusRepo.isUserOnSpectrumModem())
        } catch (e: Exception) {
            Timber.e(e)
            _isUserOnASpectrumModem.setValue(false)
        }
    }

    fun logoutAsync(scope: CoroutineScope): Job {
        return scope.launch {
            adobeAuthManager.logout()
            loginStateChannel.trySend(AuthState.NotLoggedIn)
        }
    }

    /**
     * Cancels without waiting, unlike the cancelAndJoin in loginAsync.
     */
    fun stopPreLoginJob() {
        preLoginJob?.cancel()
    }

    /* Login sequence
         * 1. Register if needed
         * 2. Authenticated - authorize
         * 3. Not authenticated - requestAuthentication
         * 4. Show providers and wait until a provider is selected or the login is cancelled
         * */

    internal suspend fun login(): AuthState {
        // Publishes Pending only when the current state is not logged in, so a LoggedIn state
        // stays visible. When the channel has no value yet, nothing is sent.
        loginStateChannel.valueOrNull?.let {
            if (!it.isLoggedIn()) {
                loginStateChannel.trySend(AuthState.Pending())
            }
        }
        if (!adobeAuthManager.isRegistered()) {
            if (!adobeAuthManager.registerApp()) {
                loginStateChannel.trySend(AuthState.NotLoggedIn)
                return AuthState.NotLoggedIn
            }
        }
        // With a session, login() authorizes directly. If the provider data is missing, it returns
        // NotLoggedIn without publishing it.
        if (adobeAuthManager.isAuthenticated()) {
            val loggedInData = getLoggedInData()
                ?: return AuthState.NotLoggedIn
            return authorize(loggedInData, true)
        } else { //is not Authenticated
            loginStateChannel.valueOrNull?.let {
                if (!it.isPending()) {
                    loginStateChannel.trySend(AuthState.Pending())
                }
            }
            // Clears a stale provider before asking the manager to show the provider list.
            if (adobeAuthManager.getSelectedProvider() != null) {
                clearSelectedProvider()
            }

            val authResult = adobeAuthManager.requestAuthentication()
            // Any result other than RequestShowProviders ends the login as NotLoggedIn.
            if (authResult !is AuthenticationResult.RequestShowProviders) {
                Timber.e("WeirdStateError: requestAuthentication() result not RequestShowProviders")
                loginStateChannel.trySend(AuthState.NotLoggedIn)
                return AuthState.NotLoggedIn
            }
            val selectProviderAuthState = AuthState.Pending(authResult.providers)
            // The continuation is stored before Pending with providers is sent, so a selection
            // made in reaction to that state finds it. If the coroutine is cancelled here,
            // loginAsync's completion handler turns this Pending into NotLoggedIn.
            return suspendCancellableCoroutine {
                selectProviderContinuation = it
                loginStateChannel.trySend(selectProviderAuthState)
            }
        }
    }

    internal suspend fun selectProvider(provider: ProviderJson): AuthState {
        val success = adobeAuthManager.selectProvider(provider)
        val res = if (success) {
            val loggedInData = getLoggedInData()
            val authorizeResult =
                if (loggedInData != null) authorize(loggedInData, false) else AuthState.NotLoggedIn
            authorizeResult
        } else {
            AuthState.NotLoggedIn
        }
        // NotLoggedIn can come from a failed selection or from missing provider data. Either way
        // the selected provider is cleared, so the next login starts from the provider list.
        if (res == AuthState.NotLoggedIn) {
            clearSelectedProvider()
        }
        // authorize has already sent AUTH_Z. The conflated analytics channel then keeps
        // AUTH_Z_MANUAL as the latest value.
        if (res.isAuthorized()) {
            AuthAnalytics.onLoginSuccess(res as AuthState.LoggedIn)
            loginAnalyticsStateChannel.trySend(AuthAnalyticState.AUTH_Z_MANUAL)
        }
        loginStateChannel.trySend(res)
        return res
    }

    internal suspend fun clearSelectedProvider() {
        adobeAuthManager.selectProvider(null)
    }

    /**
     * The token decides the outcome: a non-null token gives Success wrapping it, and null gives
     * Failure. The logged-in data is read again after the call, so the result reflects the current
     * provider; if none is selected by then, the result is NotLoggedIn.
     */
    internal suspend fun authorize(
        loggedInData: AuthState.LoggedIn.LoggedInData,
        wasPreviouslyAuthorized: Boolean
    ): AuthState {
        val pendingAuthZState =
            AuthState.LoggedIn(loggedInData, AuthState.AuthorizeState.Pending(wasPreviouslyAuthorized))
        loginStateChannel.trySend(pendingAuthZState)
        val authToken = adobeAuthManager.getAuthorized()
        val authorizationRequestState =
            authToken?.let { AuthState.AuthorizeState.Success(it) }
                ?: AuthState.AuthorizeState.Failure
        val loggedInDataSucc = getLoggedInData()
        val completePendingAuthZState: AuthState = if (loggedInDataSucc != null) {
            AuthState.LoggedIn(loggedInDataSucc, authorizationRequestState)
        } else {
            AuthState.NotLoggedIn
        }
        loginStateChannel.trySend(completePendingAuthZState)
        if (completePendingAuthZState.isAuthorized()) {
            loginAnalyticsStateChannel.trySend(AuthAnalyticState.AUTH_Z)
        } else {
            loginAnalyticsStateChannel.trySend(AuthAnalyticState.AUTH_Z_FAIL)
        }
        return completePendingAuthZState
    }

    /**
     * Checks only the "TWCSPORTSNET" resource. For example, ["TWCSPORTSNET"] gives PreSuccess with
     * fresh data, while null or an empty list gives Failure with the original data. A matched
     * resource but a missing provider gives NotLoggedIn.
     */
    internal suspend fun preauthorize(
        loggedInData: AuthState.LoggedIn.LoggedInData
    ): AuthState {
        val pendingAuthZState =
            AuthState.LoggedIn(loggedInData, AuthState.AuthorizeState.Pending(isSoftLogin = true))
        loginStateChannel.trySend(pendingAuthZState)
        val res = adobeAuthManager.getPreauthorizedResources(listOf("TWCSPORTSNET"))
        Timber.d("Preauthorized resources: $res")
        val preAuthZStateRaw: AuthState = if (res != null && res.contains("TWCSPORTSNET")) {
            val loggedInDataSucc = getLoggedInData()
            if (loggedInDataSucc != null) {
                AuthState.LoggedIn(loggedInDataSucc, AuthState.AuthorizeState.PreSuccess)
            } else {
                AuthState.NotLoggedIn
            }
        } else {
            AuthState.LoggedIn(loggedInData, AuthState.AuthorizeState.Failure)
        }
        loginStateChannel.trySend(preAuthZStateRaw)
        if (preAuthZStateRaw.isPreAuthorized()) {
            loginAnalyticsStateChannel.trySend(AuthAnalyticState.PRE_AUTH_Z)
        } else {
            loginAnalyticsStateChannel.trySend(AuthAnalyticState.PRE_AUTH_Z_FAIL)
        }
        return preAuthZStateRaw
    }

    /**
     * Only records the cancel for analytics; loginStateChannel is not changed here.
     */
    override fun onAuthCancel() {
        loginAnalyticsStateChannel.trySend(AuthAnalyticState.AUTH_CANCEL)
    }

}
