/*
 * Exercises playback as a user would, launching the app through AppRun with the stub servers
 * answering its calls. Each test accepts the policy, launches the activity, clicks through views
 * and polls with `runUntil`. It then inspects the CampFragment that the stream panel shows,
 * through `player`, which counts a fragment only once it is resumed and has a media source. The
 * live test signs out at the end so the next test starts signed out.
 */
package com.velbelix.sportsnet.ui

import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.sportsnet.AppRun
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.player.CampFragment
import com.velbelix.sportsnet.stream.StreamFragment
import com.velbelix.stubserver.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Playing from the main screen, from the launcher activity as a user goes, against the stand-in servers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackScreensTest : ScreenTestBase() {

    /**
     * Searches depth-first: a tag on this manager is found first, then each child fragment's
     * manager in turn, and the first hit is returned.
     */
    private fun FragmentManager.byTag(tag: String): Fragment? =
        findFragmentByTag(tag) ?: fragments.firstNotNullOfOrNull { it.childFragmentManager.byTag(tag) }

    /** The player fragment the stream panel shows under [tag], once it has handed a stream to its player. */
    private fun player(activity: MainActivity, tag: String) = (activity.supportFragmentManager.byTag(tag) as? CampFragment)
        ?.takeIf { it.isResumed && it.campPlayer.currentMediaSource != null }

    /**
     * The double bangs assume `player` has already returned this fragment, which guarantees a
     * current media source.
     */
    private fun CampFragment.streamUri() = campPlayer.currentMediaSource!!.mediaItem.playbackProperties!!.uri

    @Test
    fun playLiveSignsInThenTheLiveStreamGoesToThePlayer() {
        AppRun.acceptPolicy()
        val activity = AppRun.launch().get()
        assertTrue("stream panel", AppRun.shown(R.id.streamLoginButton))
        AppRun.click(R.id.streamLoginButton)
        val list = { AppRun.find<RecyclerView>(R.id.providers_list) }
        assertTrue("provider list", AppRun.runUntil { (list()?.childCount ?: 0) > 0 })
        // The first provider in the list is the one expected to cover the channel's area.
        list()!!.getChildAt(0).performClick() // Spectrum, in the channel's area
        assertTrue("live player", AppRun.runUntil(15_000) { player(activity, StreamFragment.TAG_LIVE_FRAGMENT) != null })
        val uri = player(activity, StreamFragment.TAG_LIVE_FRAGMENT)!!.streamUri()
        // the channel's stream URL with the session the live-stream API opened
        assertEquals("/dash/live/26052/manifest.mpd", uri.path)
        // The sid query parameter ties the stream URL to the session that the stub live server
        // records.
        val sid = uri.getQueryParameter("sid")
        assertTrue(uri.toString(), sid != null)
        // the Widevine licence is asked for with the session's bearer jwt
        assertTrue("licence", AppRun.runUntil { StubServers.live.licenses.any { it["sid"] == sid } })
        assertFalse("sound on", player(activity, StreamFragment.TAG_LIVE_FRAGMENT)!!.playerControls.isMuted)
        // Snapshots the concurrency session keys before sign-out, so the last check can see each
        // one removed.
        val concurrencySessions = StubServers.concurrency.sessions.keys.toSet()
        assertTrue("concurrency session", concurrencySessions.isNotEmpty())
        // sign out through the toolbar, so the next test starts signed out
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // The navigation button is found by matching its content description to the toolbar's
        // navigationContentDescription.
        toolbar.children.first { it.contentDescription == toolbar.navigationContentDescription }.performClick()
        // android.R.id.button1 is the positive button of the logout dialog.
        assertTrue("logout dialog", AppRun.shown(android.R.id.button1))
        AppRun.click(android.R.id.button1)
        assertTrue("stopped", AppRun.runUntil { AppRun.find<View>(R.id.streamLoginButton) != null })
        assertTrue("concurrency session closed", AppRun.runUntil { concurrencySessions.none { StubServers.concurrency.sessions.containsKey(it) } })
    }

    @Test
    fun vodItemPlaysThePreRollThenTheVideo() {
        AppRun.acceptPolicy()
        val activity = AppRun.launch().get()
        val item = { AppRun.find<View>(R.id.vodView) }
        assertTrue("VOD feed", AppRun.runUntil { item() != null })
        item()!!.performClick() // the first highlight, not protected
        assertTrue("VOD player", AppRun.runUntil { player(activity, StreamFragment.TAG_VOD_FRAGMENT) != null })
        val vod = player(activity, StreamFragment.TAG_VOD_FRAGMENT)!!
        // The stream's last path segment must name the first highlight's video.
        assertEquals("hl5Xq2Lm9Ta1", vod.streamUri().lastPathSegment)
        assertTrue("pre-roll", AppRun.runUntil { AppRun.find<View>(R.id.adViewGroup) != null })
        // Waits for the ad countdown text to appear.
        assertTrue(AppRun.runUntil { AppRun.visibleTexts().any { it.startsWith("Ad: 00:1") } })
        // the content gets ready under the ad and stays paused there
        assertTrue("content held", AppRun.runUntil { vod.campPlayer.isVideoPaused } && vod.isPlayingAd && vod.playerControls.isPaused)
        // the 15-second ad plays on the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertTrue("video after the ad", AppRun.runUntil { AppRun.find<View>(R.id.adViewGroup) == null })
        assertTrue("content playing", !vod.isPlayingAd && !vod.playerControls.isPaused)
        // The same fragment instance must still hold the player once the ad has finished.
        assertEquals(vod, player(activity, StreamFragment.TAG_VOD_FRAGMENT))
    }

    @Test
    fun developerDialogsOverTheVodPlayerStayWhenTheActivityIsRecreated() {
        AppRun.acceptPolicy()
        // Marks the application debuggable before launch; the developer menu actions below are
        // invoked under that flag.
        RuntimeEnvironment.getApplication().applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        val app = AppRun.launch()
        assertTrue("VOD feed", AppRun.runUntil { AppRun.find<View>(R.id.vodView) != null })
        AppRun.find<View>(R.id.vodView)!!.performClick()
        assertTrue("VOD player", AppRun.runUntil { player(app.get(), StreamFragment.TAG_VOD_FRAGMENT) != null })
        // The menu actions are fired directly through performIdentifierAction, without opening the
        // menu.
        val menu = app.get().findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.dev_throw_dialog, 0)
        menu.performIdentifierAction(R.id.dev_player_info, 0)
        val dialogs = listOf("Outside the viewing area", "test error dialog", "Video Format")
        assertTrue("dialogs", AppRun.runUntil { AppRun.visibleTexts().containsAll(dialogs) })
        // The recreated activity must show all three dialog texts again.
        app.recreate() // as on rotation
        assertTrue("dialogs kept", AppRun.runUntil { AppRun.visibleTexts().containsAll(dialogs) })
    }
}
