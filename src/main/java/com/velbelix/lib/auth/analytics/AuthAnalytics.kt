/*
 * On login, sends one Quantum analytics event with the household id, the TV provider id and the
 * device's current UTC offset.
 */
package com.velbelix.lib.auth.analytics

import com.torlelor.asset.quantum.Quantum
import com.velbelix.sportsnet.data.AuthState

import org.threeten.bp.ZonedDateTime

import timber.log.Timber

object AuthAnalytics {

    private const val USER_CONFIG_SET = "RegionalSportsNetwork_userConfigSet_guid_tvProvider"

    fun onLoginSuccess(authState: AuthState.LoggedIn) {
        val tvProviderName = authState.loggedInData.provider.id
        // orEmpty keeps null out of the tracked map.
        val accountIdGuid = authState.loggedInData.getHouseholdIdWithFallbacks().orEmpty()
        Timber.d("onUserConfigSet")

        // This is the offset of the device zone at call time, such as +05:30; a zero offset prints
        // as Z.
        val accountTimeZone = ZonedDateTime.now().offset.toString()
        val data = mapOf(
            "accountGUID" to accountIdGuid,
            "tvProvider" to tvProviderName,
            "accountTimeZone" to accountTimeZone
        )
        Quantum.track(USER_CONFIG_SET, data)
    }
}
