package com.velbelix.sportsnet.ui

import android.content.Context
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.velbelix.sportsnet.AppRun
import com.velbelix.sportsnet.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.velbelix.sportsnet.MainApplication
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The screens' jobs, each from the launcher activity as a user goes, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox (and stand-in server) with StartApp
class ScreensTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            AppRun.startServers()
        }
    }

    @After
    fun tearDown() = stopKoin()

    private fun acceptPolicy() = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        .edit().putBoolean("com.velbelix.sportsnet.onboarding.KEY_POLICY_ACCEPTED", true).commit()

    private fun shown(id: Int) = AppRun.runUntil { AppRun.find<View>(id) != null }

    private fun click(id: Int) = AppRun.find<View>(id)!!.performClick()

    @Test
    fun firstStartShowsPolicyThenLoginPromptThenMainScreen() {
        val activity = AppRun.launch().get()
        assertTrue("policy", shown(R.id.policyAcceptButton))
        assertTrue(AppRun.visibleTexts().any { it.contains("Terms of Use") })
        click(R.id.policyAcceptButton)
        assertTrue("login prompt", shown(R.id.loginSkipButton))
        click(R.id.loginSkipButton)
        assertTrue("main screen", AppRun.runUntil(3_000) { activity.navController.currentDestination?.id == R.id.mainFragment })
    }

    @Test
    fun settingsOpensWithItsRows() {
        acceptPolicy()
        val activity = AppRun.launch().get()
        AppRun.runFor(500)
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.settings_menu, 0)
        assertTrue(shown(R.id.settingsListView))
        val texts = AppRun.visibleTexts()
        assertTrue(texts.toString(), texts.contains("v4.0.16") && texts.contains("Privacy Policy"))
    }
}
