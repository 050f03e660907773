package com.velbelix.sportsnet

import com.velbelix.lib.common.net.NetworkService
import com.velbelix.lib.common.net.getConnectivityManager
import com.velbelix.sportsnet.di.setRemoteValues
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // MainApplication would start Koin of its own
class MainConfigTest {
    @After
    fun tearDown() = setRemoteValues(null)

    @Test
    fun remoteValuesOverDefaults() {
        // Starts from no remote values, even if an earlier test left some set.
        setRemoteValues(null)
        assertEquals(7, MainConfig.getProvidersList().size)
        assertEquals(listOf("NOTIFICATION SETTINGS", "SCHEDULE", "NEED HELP?", "PROVIDE FEEDBACK"), MainConfig.getSettingsList_2().first.map { it.title })
        assertEquals(100, MainConfig.getFeedbackMetrics(networkService()).thresholdPositive)
        assertFalse(MainConfig.belowMinimumVersion())

        setRemoteValues(mapOf(
            "mvpds" to """[{"displayName":"Cox","enabled":"true","logoUrl":"http://localhost/cox","applicationName":"SportsNet","id":"Cox","enableInHome":"false"}]""",
            "menuList" to """[[{"title":"SCHEDULE","urlString":"specsports://schedule"}],[]]""",
            "feedbackMetrics" to MainConfig.feedbackMetrics.replace("\"thresholdPositive\":100", "\"thresholdPositive\":40"),
            "minimumVersion" to "4.1.0"
        ))
        assertEquals(listOf("Cox"), MainConfig.getProvidersList().map { it.id })
        // menuList holds two sections; first is the first inner array, which holds only SCHEDULE.
        assertEquals(listOf("SCHEDULE"), MainConfig.getSettingsList_2().first.map { it.title })
        assertEquals(40, MainConfig.getFeedbackMetrics(networkService()).thresholdPositive)
        // With a remote minimum of "4.1.0", the check reports that the app is below it.
        assertTrue(MainConfig.belowMinimumVersion())
        setRemoteValues(mapOf("minimumVersion" to "40290"))
        assertFalse(MainConfig.belowMinimumVersion())
    }

    /**
     * Builds a new NetworkService on the application's ConnectivityManager for each call.
     */
    private fun networkService() = NetworkService(MainConfig, getConnectivityManager(RuntimeEnvironment.getApplication()))
}
