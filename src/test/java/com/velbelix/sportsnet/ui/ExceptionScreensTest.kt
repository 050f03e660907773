package com.velbelix.sportsnet.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import androidx.annotation.StringRes
import com.velbelix.sportsnet.AppRun
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.feedback.FeedbackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The exception screens and the feedback prompt, each from the launcher activity as a user goes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox (and stand-in server) with the other screen tests
class ExceptionScreensTest : ScreenTestBase() {

    /**
     * A getter, so each use sees the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The preferences MainActivity keeps, where the feedback service's stream-started flag is
     * stored.
     */
    private val preferences get() = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)

    /** The active network's transports: a VPN over it, or none. */
    private fun setVpn(on: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The fresh capabilities replace the active network's; with on false the network has no
        // transport at all.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            if (on) shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
    }

    @Test
    fun vpnNetworkShowsVpnScreenAndTryAgainRecovers() {
        // With the policy accepted, the VPN check is what decides the first screen.
        AppRun.acceptPolicy()
        setVpn(true)
        val activity = AppRun.launch().get()
        assertTrue("VPN screen", AppRun.shown(R.id.exceptionPositiveButton))
        val texts = AppRun.visibleTexts()
        // Every line of the VPN string array must be on screen.
        assertTrue(texts.toString(), texts.containsAll(app.resources.getStringArray(R.array.exception_network_vpn).toList()))

        // The VPN is cleared before Try Again, so the retry finds a plain network and goes on to
        // the main screen.
        setVpn(false)
        AppRun.find<View>(R.id.exceptionPositiveButton)!!.performClick()
        assertTrue("main screen", AppRun.runUntil(3_000) {
            activity.navController.currentDestination?.id == R.id.mainFragment && AppRun.find<View>(R.id.exceptionPositiveButton) == null
        })
    }

    @Test
    fun rootedDeviceShowsRootedScreenAtStart() {
        // The build tags "test-keys" mark the device as rooted; the policy is not accepted here,
        // and the rooted screen still shows.
        ShadowBuild.setTags("test-keys")
        AppRun.launch()
        val rooted = app.resources.getStringArray(R.array.exception_rooted).toList()
        assertTrue(AppRun.visibleTexts().toString(), AppRun.runUntil { AppRun.visibleTexts().containsAll(rooted) })
    }

    /** Starts from the launcher intent, letting the start-up work of onCreate finish ([settled]) before the screen resumes. */
    private fun start(settled: () -> Boolean) = Robolectric.buildActivity(MainActivity::class.java, AppRun.launcherIntent()).create()
        .also { assertTrue("start-up work", AppRun.runUntil(condition = settled)) }.start().postCreate(null).resume().visible()

    private fun answerPrompt(@StringRes title: Int) {
        assertTrue("prompt", AppRun.runUntil { AppRun.visibleTexts().contains(app.getString(title)) })
        AppRun.find<View>(android.R.id.button1)!!.performClick()
        AppRun.runFor(200) // the dialog hands the click on through the main looper
    }

    @Test
    fun feedbackPromptsAfterEnoughScoreOpenStoreAndFeedbackForm() {
        AppRun.acceptPolicy()
        ShadowBuild.setDevice("taidos_row") // a device that only the device-name library's database names
        ShadowBuild.setModel("XT1700")
        // Threshold 1: the launch's +1 alone reaches the positive prompt.
        withRemoteValues("feedbackMetrics" to MainConfig.feedbackMetrics.replace("\"thresholdPositive\":100", "\"thresholdPositive\":1")) {
            val feedback = GlobalContext.get().get<FeedbackService>()
            // A launch without errors (+1) reaches the positive threshold: rating goes to the store.
            val first = start { feedback.score == 1 }
            answerPrompt(R.string.feedback_dialog_title_positive)
            // Answering the positive prompt opens the store page for this package.
            assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity?.dataString)
            // The live stream's soft start never plays here, so the next launch scores a failed start (-50).
            assertTrue(AppRun.runUntil { preferences.contains(FeedbackService.PREF_STREAM_STARTED) })
            // The first activity is destroyed before the second launch, so the second one scores
            // its own start.
            first.pause().stop().destroy()

            // The second start waits until the flag is consumed, that is, until the failed start
            // has been scored.
            val second = start { !preferences.contains(FeedbackService.PREF_STREAM_STARTED) }
            answerPrompt(R.string.feedback_dialog_title_negative)
            assertTrue("feedback form", AppRun.runUntil(3_000) { second.get().navController.currentDestination?.id == R.id.feedbackFragment })
            val form = second.get().navController.currentBackStackEntry!!.arguments!!.getParcelable<Uri>("feedbackUri")!!
            // The device type is the device's marketed name and the model, joined by a colon.
            assertEquals("Moto E3:XT1700", form.getQueryParameter("devicetype"))
        }
    }
}
