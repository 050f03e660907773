/*
 * Tests FeedbackService's score and prompt decision against feedback metrics changed through
 * remote values. The threshold is lowered to 12 and authZSuccess raised to 10. The service and
 * FeedbackRepo come from one Koin graph started on a local server. tearDown stops Koin, shuts the
 * server down and clears the remote values, so the next test starts clean.
 */
package com.velbelix.sportsnet.feedback

import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.velbelix.lib.common.preferences
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.data.FeedbackMetricAuth
import com.velbelix.sportsnet.data.FeedbackMetricVideo
import com.velbelix.sportsnet.data.FeedbackUiEvent
import com.velbelix.sportsnet.di.setRemoteValues
import com.velbelix.sportsnet.di.startAppKoin
import com.velbelix.sportsnet.network.FeedbackRepo
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.OffsetDateTime

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // MainApplication would start Koin of its own
class FeedbackServiceTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        stopKoin()
        server.shutdown()
        setRemoteValues(null)
    }

    @Test
    fun scoreFollowsConfiguredValuesAndPromptIsRateLimited() = runBlocking {
        // The remote values must be set before startAppKoin, so the service reads the changed
        // metrics.
        setRemoteValues(mapOf("feedbackMetrics" to MainConfig.feedbackMetrics
            .replace("\"thresholdPositive\":100", "\"thresholdPositive\":12")
            .replace("\"authZSuccess\":3", "\"authZSuccess\":10")))
        val koin = startAppKoin(server)
        val service = koin.get<FeedbackService>()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Stores the policy-accepted flag in the activity's preferences, under the same key that
        // AppRun.acceptPolicy uses.
        activity.preferences.edit { putBoolean("com.velbelix.sportsnet.onboarding.KEY_POLICY_ACCEPTED", true) }

        service.onAppOpen(activity, appPreviouslyCrashed = false)
        service.adjustScore(activity, FeedbackMetricAuth.LOGIN_AUTHZ)
        service.adjustScore(activity, FeedbackMetricAuth.LOGIN_AUTHZ) // scored once only
        // 11 after the one counted LOGIN_AUTHZ worth 10; the repeat added nothing.
        assertEquals(11, service.score)
        // 11 is still below the threshold of 12, so no prompt is requested.
        assertFalse(service.shouldRequestFeedback(activity))

        service.adjustScore(activity, FeedbackMetricVideo.LIVE_WATCH_MIN)
        // LIVE_WATCH_MIN keeps its default value, which is enough to reach the threshold of 12.
        assertTrue(service.shouldRequestFeedback(activity))

        // A positive prompt already shown on this build blocks the next one, whatever came before
        val repo = koin.get<FeedbackRepo>()
        // Saved through the FeedbackRepo from the same Koin graph, so the service's next check
        // reads both events.
        repo.saveFeedbackUiEvent(FeedbackUiEvent(20, OffsetDateTime.now().minusDays(200), 40100))
        repo.saveFeedbackUiEvent(FeedbackUiEvent(12, OffsetDateTime.now(), 40290))
        assertFalse(service.shouldRequestFeedback(activity))
    }
}
