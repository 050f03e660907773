/*
 * Builds AuthStateInteractor the way the app does, with a real AdobeAuthManager, deps lambdas that
 * supply fixed provider lists, and a modem API stub. runBlocking's scope is passed as the
 * interactor's scope, so all of its coroutines run on the test thread. The test drives one
 * sign-in: loginAsync until a Pending state carries the provider list, then selectProviderAsync
 * with the first provider, then the login deferred's result. A second interactor built on the same
 * context must then preauthorize without user input, and logging out must clear both the state and
 * the manager.
 */
package com.velbelix.lib.auth

import android.app.Application
import com.velbelix.lib.auth.adobe.AdobeAuthManager
import com.velbelix.lib.auth.adobe.AdobeAuthManagerDeps
import com.velbelix.lib.common.crypto.CryptoUtil
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.ModemStatusResponse
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.data.UserModemData
import com.velbelix.sportsnet.network.ModemStatusRepository
import com.velbelix.sportsnet.network.interfaces.ModemStatusApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Sign-in through the AccessEnabler stand-in with the settings in stubs/data/accessenabler.json,
 * the parts joined as ViewModelModule joins them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthStateInteractorTest {

    /**
     * The providers differ only by id, which also fills the third field and the logo URL.
     */
    private fun provider(id: String) = ProviderJson(id, "SportsNet", id, "true", "false", "https://logo.test/$id")

    @Test
    fun signInWithAProviderThenLogOut() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val modemApi = object : ModemStatusApi {
            override suspend fun getSpectrumModemStatus() = ModemStatusResponse(UserModemData(false, "RESIDENTIAL"))
        }
        // "Verizon" is configured but not offered by the sign-in service, so it is filtered out.
        val deps = AdobeAuthManagerDeps({ listOf("Spectrum") }, { listOf("Cox") },
            { listOf(provider("Spectrum"), provider("Cox"), provider("Verizon")) })
        // Each call builds a new interactor and manager on the same context, so a second call
        // starts from whatever the first one stored.
        fun start() = AuthStateInteractor(this, AdobeAuthManager(context,
            CompletableDeferred(CryptoUtil.getInstance(context)), deps), ModemStatusRepository(modemApi))
        // A new subscription is opened on every call, and states are taken until one passes the
        // test. withTimeout limits the wait to 5 seconds.
        suspend fun AuthStateInteractor.await(test: (AuthState) -> Boolean) = withTimeout(5000) {
            val states = loginStateChannel.openSubscription()
            var state = states.receive()
            while (!test(state)) state = states.receive()
            state
        }
        val interactor = start()

        val login = interactor.loginAsync(this)
        val pending = interactor.await { it is AuthState.Pending && it.mvpdList != null } as AuthState.Pending
        // The list keeps the order the deps return, Spectrum then Cox.
        assertEquals(listOf("Spectrum", "Cox"), pending.mvpdList!!.map { it.id })

        interactor.selectProviderAsync(this, pending.mvpdList!![0])
        // The Deferred from loginAsync completes with the final state after the provider is
        // chosen.
        val loggedIn = withTimeout(5000) { login.await() } as AuthState.LoggedIn
        assertEquals(AuthState.AuthorizeState.Success("smt-spectrum-4f9c2a71e0b3"), loggedIn.authorizeState)
        assertEquals("90012", loggedIn.loggedInData.zipCode)
        assertEquals("hh-spectrum-100234", loggedIn.loggedInData.householdId)
        assertEquals("user-spectrum-55120", loggedIn.loggedInData.userId)

        // The next start finds the sign-in and preauthorizes silently.
        val restarted = start()
        val preauthorized = restarted.await { it.isPreAuthorized() } as AuthState.LoggedIn
        assertEquals("90012", preauthorized.loggedInData.zipCode)

        // join waits for logout to finish, so the following checks see its result.
        restarted.logoutAsync(this).join()
        assertEquals(AuthState.NotLoggedIn, restarted.loginStateChannel.value)
        assertFalse(restarted.adobeAuthManager.isAuthenticated())
    }
}
