/*
 * Runs a CTS ad context against a MockWebServer in three stages. First it requests a token, then
 * it requests metadata with that token, then it reports slot start and end events as the player
 * position moves through the stream. The server answers /s with a session id and the metadata path
 * with two slots and a content duration. It answers anything else with a 404. The delegate reports
 * positionMs, which the test advances before idling the main looper so that work the context posts
 * there can run.
 */
package tv.freewheel.ad

import android.app.Activity
import android.app.Application
import android.os.Looper
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.freewheel.ad.interfaces.ICTSDelegate
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.request.config.CTSAdRequestConfiguration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CTSAdContextTest {

    @Test
    fun tokenThenMetadataThenSlotsPlayAsThePlayerCrossesTheirSegments() {
        val server = MockWebServer()
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/s" -> MockResponse().setBody("""{"sid":"tok1"}""")
                request.path!!.startsWith("/ad/pid7/acct9.meta?") -> MockResponse().setBody(
                    "SLOT id=pre class=PREROLL time=0 ads=10\nSLOT id=mid class=MIDROLL time=60 ads=15,15\nCONTENT duration=600\n"
                )
                else -> MockResponse().setResponseCode(404)
            }
        })
        server.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adManager = AdManager.getInstance(activity) as AdManager
        // Network id 42 must appear as nw=42 in the metadata request's query.
        adManager.setNetwork(42)
        val adContext = CTSAdContext(adManager)
        adContext.setActivity(activity)
        var positionMs = 0L
        adContext.setDelegate(object : ICTSDelegate {
            override fun getCurrentTimePosition() = positionMs
            override fun getPlayerVolume() = 1f
        })
        val events = mutableListOf<String>()
        var streamUrl: String? = null
        // requestComplete carries the stream url, and the wait loop below ends when that url
        // arrives.
        adContext.addEventListener("requestComplete") { streamUrl = it.data["url"] as String?; events += "complete:" + it.data["success"] }
        adContext.addEventListener("slotStarted") { events += "start:" + it.data["customId"] }
        adContext.addEventListener("slotEnded") { events += "end:" + it.data["customId"] }

        adContext.submitRequestWithConfiguration(CTSAdRequestConfiguration(server.url("/").toString(), "prof1", null,
            "http://127.0.0.1/live.m3u8", IConstants.CTSUrlEncryptionType.CTS_URL_ENCRYPTION_TYPE_NONE, "pid7", "acct9"), 5.0)
        // The requests run off the main thread. The loop idles the main looper to deliver posted
        // callbacks and sleeps to let the network side progress. After 5 seconds it gives up, and
        // then streamUrl!! fails.
        val deadline = System.currentTimeMillis() + 5000
        while (streamUrl == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertEquals("/s", server.takeRequest().path)
        val metadataPath = server.takeRequest().path!!
        assertTrue(metadataPath, metadataPath.contains("nw=42") && metadataPath.contains("sid=tok1") && metadataPath.contains("_fw_lpu="))
        assertTrue(streamUrl!!, streamUrl!!.startsWith(server.url("/ad/pid7/acct9.m3u8?").toString()))
        // Stream segments: pre-roll 0-10, content 10-70, mid-roll 70-100, content 100-630.
        for (seconds in listOf(1, 20, 65, 75, 101)) {
            // Each position is held for 250 ms of looper time. At 65 seconds the mid-roll has not
            // yet begun, because its content time of 60 plus the 10-second pre-roll puts it at 70
            // in the stream. The mid-roll therefore starts by 75 and has ended by 101.
            positionMs = seconds * 1000L
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        // Each slot gives exactly one start and one end, in stream order, even though the player
        // position is checked several times.
        assertEquals(listOf("complete:true", "start:pre", "end:pre", "start:mid", "end:mid"), events)
        // The context is disposed before the server shuts down.
        adContext.dispose()
        server.shutdown()
    }
}
