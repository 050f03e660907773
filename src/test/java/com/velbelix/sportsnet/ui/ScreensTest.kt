/*
 * Drives the app from the launcher activity through the first-start policy and login prompts, a
 * settings screen built from a longer Remote Config menu, and the developer menu items of a
 * debuggable app. Assertions read visible views and the navigation controller's current
 * destination. Navigation and views appear only after looper work, so each step waits with
 * runUntil or runFor. Every test except the first accepts the policy beforehand, so its launch
 * goes past the policy screen.
 */
package com.velbelix.sportsnet.ui

import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.sportsnet.AppRun
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.R
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The screens' jobs, each from the launcher activity as a user goes, against the stand-in servers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox (and stand-in server) with StartApp
class ScreensTest : ScreenTestBase() {

    @Test
    fun firstStartShowsPolicyThenLoginPromptThenMainScreen() {
        // Nothing accepts the policy here, so this first launch must stop at the policy screen.
        val activity = AppRun.launch().get()
        assertTrue("policy", AppRun.shown(R.id.policyAcceptButton))
        assertTrue(AppRun.visibleTexts().any { it.contains("Terms of Use") })
        AppRun.click(R.id.policyAcceptButton)
        assertTrue("login prompt", AppRun.shown(R.id.loginSkipButton))
        AppRun.click(R.id.loginSkipButton)
        assertTrue("main screen", AppRun.runUntil(3_000) { activity.navController.currentDestination?.id == R.id.mainFragment })
    }

    @Test
    fun settingsOpensWithItsRowsAndTheNotificationRowOpensNotificationSettings() {
        AppRun.acceptPolicy()
        // a longer menu from Remote Config: the default one with three more rows
        val menu = JSONArray(MainConfig.settingsList).apply { repeat(3) { getJSONArray(0).put(getJSONArray(0).get(1)) } }
        withRemoteValues("menuList" to menu.toString()) {
            val activity = AppRun.launch().get()
            // Gives the launch's posted work 500 ms of looper time before the toolbar menu is
            // used.
            AppRun.runFor(500)
            activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.settings_menu, 0)
            assertTrue(AppRun.shown(R.id.settingsListView))
            val texts = AppRun.visibleTexts()
            assertTrue(texts.toString(), texts.contains("v4.0.16") && texts.contains("Privacy Policy"))
            // With three extra rows these rows could be cut off. Each one must still have been
            // laid out with a nonzero height.
            assertTrue("rows cut", listOf(R.id.policyText, R.id.tosText, R.id.versionText).all { AppRun.find<View>(it)!!.height > 0 })

            val rows = AppRun.find<ViewGroup>(R.id.settingsListView)!!
            // The row is found by its text because its position shifts with the length of the menu
            // list.
            rows.children.first { (it as? TextView)?.text == "NOTIFICATION SETTINGS" }.performClick()
            AppRun.runFor(200)
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity.application).nextStartedActivity?.action)
            // Opening the system's notification settings must leave the app's own destination on
            // the main fragment.
            assertEquals(R.id.mainFragment, activity.navController.currentDestination?.id)
        }
    }

    @Test
    fun developerItemsOfADebuggableAppAllowProxyAndVpn() {
        AppRun.acceptPolicy()
        // The flag is set before launch so that the activity already sees a debuggable app when it
        // builds its menu.
        RuntimeEnvironment.getApplication().applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        val activity = AppRun.launch().get()
        AppRun.runFor(500)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        val network = GlobalContext.get().get<NetworkService>()
        // Each pair is a menu item and a getter for the flag it toggles. Toggling twice must
        // return to the starting value, so the test holds whatever the defaults are.
        for ((item, allowed) in listOf(R.id.dev_allow_proxy to { network.devAllowProxyConnection }, R.id.dev_allow_vpn to { network.devAllowVpnConnection }, R.id.dev_ads_prod to { activity.devAdsAreProduction })) {
            assertTrue(menu.findItem(item).isVisible)
            val before = allowed()
            assertEquals("box shows the value", before, menu.findItem(item).isChecked)
            menu.performIdentifierAction(item, 0)
            assertEquals(!before, allowed())
            assertEquals(!before, menu.findItem(item).isChecked)
            menu.performIdentifierAction(item, 0)
            assertEquals(before, allowed())
            assertEquals(before, menu.findItem(item).isChecked)
        }
    }
}
