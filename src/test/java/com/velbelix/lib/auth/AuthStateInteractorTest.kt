package com.velbelix.lib.auth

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

/** Sign-in through the AccessEnabler stand-in with the settings in stubs/data/accessenabler.json. */
@RunWith(RobolectricTestRunner::class)
class AuthStateInteractorTest {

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
        val manager = AdobeAuthManager(context, CompletableDeferred(CryptoUtil.getInstance(context)), deps)
        val interactor = AuthStateInteractor(this, manager, ModemStatusRepository(modemApi))
        val states = interactor.loginStateChannel.openSubscription()

        val login = interactor.loginAsync(this)
        val pending = withTimeout(5000) {
            var state = states.receive()
            while (state !is AuthState.Pending || state.mvpdList == null) state = states.receive()
            state
        }
        assertEquals(listOf("Spectrum", "Cox"), pending.mvpdList!!.map { it.id })

        interactor.selectProviderAsync(this, pending.mvpdList!![0])
        val loggedIn = withTimeout(5000) { login.await() } as AuthState.LoggedIn
        assertEquals(AuthState.AuthorizeState.Success("smt-spectrum-4f9c2a71e0b3"), loggedIn.authorizeState)
        assertEquals("90012", loggedIn.loggedInData.zipCode)
        assertEquals("hh-spectrum-100234", loggedIn.loggedInData.householdId)
        assertEquals("user-spectrum-55120", loggedIn.loggedInData.userId)

        interactor.logoutAsync(this).join()
        assertEquals(AuthState.NotLoggedIn, interactor.loginStateChannel.value)
        assertFalse(manager.isAuthenticated())
    }
}
