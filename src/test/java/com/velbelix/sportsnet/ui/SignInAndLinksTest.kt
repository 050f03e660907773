package com.velbelix.sportsnet.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.velbelix.sportsnet.AppRun
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.schedule.ScheduleViewAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Sign-in through the provider list, the schedule deep link and a push intent, from the launcher activity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInAndLinksTest : ScreenTestBase() {

    @Test
    fun signInThroughProviderListThenSignOut() {
        // No policy is accepted first, so the flow starts at the policy screen.
        val activity = AppRun.launch().get()
        assertTrue("policy", AppRun.shown(R.id.policyAcceptButton))
        AppRun.click(R.id.policyAcceptButton)
        assertTrue("login prompt", AppRun.shown(R.id.loginButton))
        // The login button, unlike skip, opens the provider list.
        AppRun.click(R.id.loginButton)
        val list = { AppRun.find<RecyclerView>(R.id.providers_list) }
        // The list is filled after an asynchronous answer. It is null before the view exists and
        // has 0 children until it is filled.
        assertTrue("provider list", AppRun.runUntil { (list()?.childCount ?: 0) > 0 })
        // the `mvpds` config's enabled providers that the SDK offers, in the config's order
        val names = list()!!.children.map { it.contentDescription.toString() }.toList()
        assertEquals(listOf("Spectrum", "AT&T TV", "AT&T", "Cox", "DirectTV", "HawaiianTel"), names)
        // The first row is the first provider in the config order.
        list()!!.getChildAt(0).performClick()
        assertTrue("main screen", AppRun.runUntil { activity.navController.currentDestination?.id == R.id.mainFragment })
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.settings_menu, 0)
        assertTrue("settings", AppRun.shown(R.id.settingsListView))
        // The row text follows the sign-in state, which AccessEnabler reports on its own thread,
        // so the text is polled.
        val row = AppRun.find<ViewGroup>(R.id.settingsListView)!!.getChildAt(0) as TextView
        assertTrue(row.text.toString(), AppRun.runUntil { row.text == "SIGN OUT" })
        row.performClick()
        // android.R.id.button1 is the positive button of an AlertDialog.
        assertTrue("logout dialog", AppRun.shown(android.R.id.button1))
        AppRun.click(android.R.id.button1)
        assertTrue(row.text.toString(), AppRun.runUntil { row.text == "SIGN IN" })
    }

    @Test
    fun scheduleDeepLinkShowsBothTabs() {
        AppRun.acceptPolicy()
        // The controller is kept so that a new intent can be delivered to the running activity
        // later.
        val controller = AppRun.launch()
        AppRun.runFor(500)
        // the running singleTask activity gets the link as a new intent
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("specsports://schedule")))
        val activity = controller.get()
        assertTrue("schedule", AppRun.runUntil { activity.navController.currentDestination?.id == R.id.scheduleFragment })
        assertTrue("tabs", AppRun.shown(R.id.tabLayout))
        val tabs = AppRun.find<TabLayout>(R.id.tabLayout)!!
        assertEquals(listOf("FEATURED", "ALL"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // both pages filled from the schedule server
        val rows = { id: Int -> AppRun.find<RecyclerView>(id)?.childCount ?: 0 }
        assertTrue("pages", AppRun.runUntil { rows(R.id.featuredRecyclerView) > 0 && rows(R.id.fullScheduleRecyclerView) > 0 })
        // ALL rows, without their date, show the title below the time
        val all = AppRun.find<RecyclerView>(R.id.fullScheduleRecyclerView)!!
        // This takes the first row that has a time view.
        val row = all.children.first { it.findViewById<View>(R.id.timeText) != null }
        // The title's top at or below the time's bottom means that the title is laid out under the
        // time.
        assertTrue("title over the time", row.findViewById<View>(R.id.titleText).top >= row.findViewById<View>(R.id.timeText).bottom)
        assertEquals("Today", AppRun.find<TextView>(R.id.dateHeader)!!.text.toString())
        // the on-now row's minute refresh is queued when the schedule is replaced by an empty one
        val adapter = all.adapter as ScheduleViewAdapter
        // RecyclerView creates views only for bound rows, so the on-now row must be scrolled into
        // view before its views exist.
        all.scrollToPosition((0 until adapter.itemCount).first { adapter.getItemViewType(it) == ScheduleViewAdapter.onNowEventType })
        assertTrue("on now", AppRun.runUntil { AppRun.find<View>(R.id.timeRemaining) != null })
        // The list is emptied first, so the refresh that runs a minute later finds no rows. The
        // test passes if nothing throws.
        adapter.updateSchedule(emptyList())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    }

    @Test
    fun pushIntentDeepLinkLandsWhereItPoints() {
        AppRun.acceptPolicy()
        // These extras mark the launcher intent as a tap on a push notification.
        val push = AppRun.launcherIntent().putExtra("google.message_id", "0:1")
            .putExtra("click_action", "specsports://watch/hl5Xq2Lm9Ta1")
        val controller = AppRun.launch(push)
        // the VOD that the link names plays, instead of the live stream a plain launch starts
        val landed = AppRun.runUntil(15_000) { AppRun.find<TextView>(R.id.playerInfoTitle)?.text == "Mariners 5, Fog 3: Highlights" }
        assertTrue(AppRun.visibleTexts().toString(), landed)
        // a link to a video that does not exist
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("specsports://watch/zzNoSuchVid01")))
        assertTrue(AppRun.visibleTexts().toString(), AppRun.runUntil { AppRun.visibleTexts().contains("Video not found") })
    }
}
