/*
 * Builds an AppStateImpl from a logged-in state, a scheduled program, a score of 7, two feedback
 * events and the feedback metrics from MainConfig. It then checks the key-value map that
 * getDefaultContextData returns for analytics.
 */
package com.velbelix.sportsnet

import com.velbelix.lib.common.net.NetworkService
import com.velbelix.lib.common.net.getConnectivityManager
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.FeedbackMetricAuth
import com.velbelix.sportsnet.data.FeedbackMetricVideo
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.data.ScheduledProgramJson
import org.junit.Assert.assertEquals
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // MainApplication would start Koin of its own
class AppStateImplTest {
    @Test
    fun contextDataForAnalytics() {
        val context = RuntimeEnvironment.getApplication()
        // The metrics map that AppStateImpl uses to look up the score change for each feedback
        // event.
        val metrics = MainConfig.getFeedbackMetrics(NetworkService(MainConfig, getConnectivityManager(context)))
            .feedbackMetricsMap.getAsFeedbackMetricsMap()
        val provider = ProviderJson("Spectrum", "SportsNet", "Spectrum", "true", "true", "http://localhost/logo")
        val loggedIn = AuthState.LoggedIn(
            AuthState.LoggedIn.LoggedInData(provider, "90012", " ", "up-1", "user-1", isAtHome = true),
            AuthState.AuthorizeState.Success("token")
        )
        val now = LocalDateTime.now()
        val program = ScheduledProgramJson("Opener", null, "Home", now, now.plusHours(3), "game", "p1", "s1")

        val data = AppStateImpl(
            context, "ecid-1", null, loggedIn, program, 7,
            listOf(FeedbackMetricAuth.LOGIN_AUTHZ, FeedbackMetricVideo.LIVE_BUFFER), metrics, isMirroring = true
        ).getDefaultContextData("tap")

        assertEquals("ecid-1", data["userAnalyticsID"])
        assertEquals("not available", data["quantumVisitID"])
        // The provider name is reported in lower case.
        assertEquals("spectrum", data["mvpd"])
        assertEquals("spectrum:up-1", data["mvpdHhid"]) // a blank household id falls back to the upstream id
        assertEquals("in home", data["homeFlag"])
        assertEquals("Opener", data["epgsTitle"])
        assertEquals("", data["epgsDescription"])
        // Each event becomes "name:change", with changes from the metrics map, joined by " ; " in
        // the order the events were given; LOGIN_AUTHZ gives authZSuccess:3.
        assertEquals("authZSuccess:3 ; bufferingLive:-5", data["userScoreChange"])
        assertEquals("7", data["userScore"])
        assertEquals("yes", data["isMirroring"])
        // The argument to getDefaultContextData comes back under the key "action".
        assertEquals("tap", data["action"])
    }
}
