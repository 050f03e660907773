package com.velbelix.sportsnet.ui

import androidx.appcompat.widget.Toolbar
import com.velbelix.sportsnet.AppRun
import com.velbelix.sportsnet.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The screens' jobs, each from the launcher activity as a user goes, against the stand-in servers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox (and stand-in server) with StartApp
class ScreensTest : ScreenTestBase() {

    @Test
    fun firstStartShowsPolicyThenLoginPromptThenMainScreen() {
        val activity = AppRun.launch().get()
        assertTrue("policy", AppRun.shown(R.id.policyAcceptButton))
        assertTrue(AppRun.visibleTexts().any { it.contains("Terms of Use") })
        AppRun.click(R.id.policyAcceptButton)
        assertTrue("login prompt", AppRun.shown(R.id.loginSkipButton))
        AppRun.click(R.id.loginSkipButton)
        assertTrue("main screen", AppRun.runUntil(3_000) { activity.navController.currentDestination?.id == R.id.mainFragment })
    }

    @Test
    fun settingsOpensWithItsRows() {
        AppRun.acceptPolicy()
        val activity = AppRun.launch().get()
        AppRun.runFor(500)
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.settings_menu, 0)
        assertTrue(AppRun.shown(R.id.settingsListView))
        val texts = AppRun.visibleTexts()
        assertTrue(texts.toString(), texts.contains("v4.0.16") && texts.contains("Privacy Policy"))
    }
}
