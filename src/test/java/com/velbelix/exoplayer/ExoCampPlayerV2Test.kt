/*
 * Drives ExoCampPlayerV2 in Robolectric, with MediaDrm replaced by ShadowWidevineDrm. A
 * MockWebServer serves a DASH manifest under /live/ and a licence under /license that requires the
 * bearer token, and answers 404 to anything else. The manifest is rebuilt on each request, with a
 * VAST document embedded as Base64 whose tracking URLs point back at the same server. Every
 * request and every player event is recorded. runUntil pumps the main looper until a condition
 * holds, and the tests then check ad events, licence storage, transport controls and the factory.
 */
package com.velbelix.exoplayer

import android.util.Base64
import androidx.room.Room
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.quaradex.android.util.TwcLog
import com.quaradex.camp.common.AbstractCampListener
import com.quaradex.camp.common.CampDRM
import com.quaradex.camp.common.CampLicenseConfiguration
import com.quaradex.camp.common.CampPlayerFactory
import com.quaradex.camp.common.CampPlayerType
import com.quaradex.camp.common.CampStream
import com.quaradex.camp.common.Event
import com.quaradex.camp.common.ExoPlayerConfiguration
import com.quaradex.camp.common.ads2.CampAdEvent.Type
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The player as CampFragment drives it, against a local server with a DASH manifest, a licence and ad tracking. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWidevineDrm::class], application = android.app.Application::class)
class ExoCampPlayerV2Test {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The dispatcher adds to this list on the server's threads, so every read and write is
     * synchronized on it.
     */
    private val requests = mutableListOf<RecordedRequest>()
    private val events = mutableListOf<Event>()
    private val listener = object : AbstractCampListener() {
        override fun onEvent(event: Event) { events.add(event) }
    }
    /**
     * The server starts while the test instance is built, before the player exists, so its URL is
     * ready for the manifest and the stream.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests.add(request) }
                val path = request.path
                return when {
                    path.startsWith("/live/manifest.mpd") -> MockResponse().setBody(manifest())
                    // Only the exact header "Bearer tok-1" gets a licence, which is the token
                    // play() passes. A wrong or missing token gets 403.
                    path.startsWith("/license") -> if (request.getHeader("Authorization") == "Bearer tok-1")
                        MockResponse().setBody("licence") else MockResponse().setResponseCode(403)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
    }
    private val player = ExoCampPlayerV2(context, ExoPlayerConfiguration())

    /**
     * Reads from /player/ on the test classpath. The !! fails the test at once if a resource is
     * missing.
     */
    private fun resource(name: String) = javaClass.getResource("/player/$name")!!.readText()
    private fun manifest(): String {
        // Replacing {HOST} with the server root makes the ad tracking URLs resolve to this server,
        // so they can be checked against it.
        val vast = resource("vast.xml").replace("{HOST}", server.url("/").toString())
        // NO_WRAP keeps the encoded VAST on one line inside the manifest text.
        return resource("manifest.mpd").replace("{VAST}", Base64.encodeToString(vast.toByteArray(), Base64.NO_WRAP))
    }

    /**
     * Polls for up to 20 seconds. Each pass runs main-looper tasks due within 50 ms, then sleeps 5
     * ms so background threads can progress. The final assert checks once more, so a timeout names
     * what it was waiting for.
     */
    private fun runUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /**
     * With the default of 0, no licence is kept for reuse. "session-7" and "tok-1" are the values
     * the media and licence checks look for.
     */
    private fun play(maxSavedLicenses: Int = 0) {
        player.addListener(listener)
        player.playStream(CampStream(server.url("/live/manifest.mpd").toString(), null, "session-7"),
                CampDRM("content-1", CampLicenseConfiguration(server.url("/license").toString(), maxSavedLicenses, "tok-1")))
        runUntil("ready") { events.any { it is Event.EventVideoInitialized } }
    }

    /**
     * Ad event types, in the order they arrived.
     */
    private val adTypes get() = events.filterIsInstance<Event.EventAdvertising>().map { it.adEvent.type }

    @After
    fun tearDown() {
        // The player is released before the server stops, so it does not fail on requests that are
        // still running.
        player.release()
        server.shutdown()
    }

    @Test
    fun playsDashWithBearerLicenceSessionIdAndDaiAdEvents() {
        TwcLog.setLogLevelForTag("PlayerLogger", TwcLog.LogLevel.INFO)
        val logged = mutableListOf<String>()
        // Messages are collected only for the PlayerLogger tag, at the INFO level set just above.
        // The last line of the test checks them.
        TwcLog.addLogListener { _, tag, message, _ -> if (tag == "PlayerLogger") logged.add(message) }
        play(maxSavedLicenses = 2)
        runUntil("ad break end") { Type.ADBREAK_COMPLETE in adTypes }

        assertEquals(listOf(Type.ADBREAK_START, Type.AD_START, Type.AD_FIRST_QUARTILE, Type.AD_MIDPOINT,
                Type.AD_THIRD_QUARTILE, Type.AD_COMPLETE, Type.ADBREAK_COMPLETE), adTypes)
        // Index 1 is the AD_START event, by the sequence asserted just above.
        val adStart = events.filterIsInstance<Event.EventAdvertising>()[1].adEvent
        // eventUrls keeps the VAST macro as written. getUpdatedEventUrl returns the URL with the
        // macro filled in, which the next line checks.
        assertEquals(listOf("${server.url("/")}track/start?cb=[CACHEBUSTING]", "${server.url("/")}track/impression"), adStart.eventUrls)
        assertFalse(adStart.getUpdatedEventUrl(0).contains("[CACHEBUSTING]"))
        assertEquals(4000L, adStart.duration)
        // the quartile and completion events carry the index of the ad that started
        assertEquals(listOf(0, 0, 0, 0, 0), events.filterIsInstance<Event.EventAdvertising>()
                .filter { it.adEvent.type.name.startsWith("AD_") }.map { it.adEvent.index })

        val sent = synchronized(requests) { requests.toList() }
        val media = sent.filter { it.path.startsWith("/live/") }
        assertTrue(media.isNotEmpty())
        // Every media request, including manifest reloads, must carry exactly one streamSessionId
        // equal to the stream's session id.
        media.forEach { assertEquals("session-7", it.requestUrl.queryParameterValues("streamSessionId").single()) }
        val licence = sent.single { it.path.startsWith("/license") }
        assertEquals("Bearer tok-1", licence.getHeader("Authorization"))
        // The request body is the key request data the shadow returns from getKeyRequest.
        assertEquals("challenge", licence.body.readUtf8())

        // the offline licence is kept for the content id (licence reuse is on)
        runUntil("saved licence") { events.any { it is Event.EventDrmSessionEstablished } }
        // Opens the player's key-id database by its file name. allowMainThreadQueries is needed
        // because the test queries from its own thread.
        val db = Room.databaseBuilder(context, OfflineKeyIdDatabase::class.java, "k_ids.db").allowMainThreadQueries().build()
        runUntil("key id row") { db.keyIdDao().getSavedKeyIdFor("content-1") != null }
        // The stored id is URL-safe Base64 with no padding. It decodes to the shadow's "ksid-"
        // prefix followed by the server's "licence" body.
        val ksid = Base64.decode(db.keyIdDao().getSavedKeyIdFor("content-1"), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals("ksid-licence", String(ksid))
        db.close()

        runUntil("logger") { logged.any { it.contains("state") } }
    }

    @Test
    fun transportAndViewControlsActOnThePlayer() {
        play()
        // The cast reaches ExoPlayer's own state, so the checks below do not rely only on the
        // wrapper's getters.
        val exo = player.view.player as SimpleExoPlayer
        player.pausePlayback()
        assertTrue(player.isVideoPaused)
        // Pausing is reported as a play-rate change to 0.
        assertEquals(0f, events.filterIsInstance<Event.EventPlayRateChanged>().last().playRate)
        player.resumePlayback()
        assertTrue(exo.playWhenReady)
        player.setPositionMsec(12_000)
        // One setPositionMsec call must start exactly one seek, at the requested position.
        val seek = events.filterIsInstance<Event.EventSeekStarted>().single()
        assertEquals(12_000L, seek.seekPositionMsec)
        runUntil("seek") { events.any { it is Event.EventSeekCompleted } }
        assertTrue(player.positionMsec >= 12_000)
        player.mute()
        assertTrue(player.isMuted)
        player.unMute()
        assertEquals(1f, exo.volume)
        player.setMaxVideoSizeSD()
        // After setMaxVideoSizeSD, the track selector's width limit is 1279.
        assertEquals(1279, (exo.trackSelector as DefaultTrackSelector).parameters.maxVideoWidth)
        player.setCCEnabled(true)
        assertTrue(player.view.subtitleView!!.visibility == android.view.View.VISIBLE)
        player.stopVideo()
        // Stopping must emit EventVideoStopped, and it must be the last event recorded.
        assertTrue(events.last() is Event.EventVideoStopped)
    }

    @Test
    fun factoryCreatesThePlayerByType() {
        val created = CampPlayerFactory.createPlayerWithAds(CampPlayerType.EXOPLAYERV2, context, ExoPlayerConfiguration())
        assertTrue(created is ExoCampPlayerV2)
        assertEquals("ExoPlayerV2", created.playerName)
        created.release()
        // runCatching captures the exception, so the test passes only if createPlayer rejects
        // DEFAULT with an IllegalArgumentException.
        assertTrue(runCatching { CampPlayerFactory.createPlayer(CampPlayerType.DEFAULT, context, ExoPlayerConfiguration()) }
                .exceptionOrNull() is IllegalArgumentException)
    }
}
