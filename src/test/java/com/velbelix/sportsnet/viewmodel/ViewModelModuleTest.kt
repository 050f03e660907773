/*
 * Builds the app's Koin graph against a MockWebServer on a plain Application. It then checks that
 * the schedule and VOD view models turn the server's JSON into the values read with awaitValue.
 * The schedule test routes each request by its path and builds program times relative to now, so
 * the featured, full and on-now results are known in advance. It also starts the schedule
 * broadcast on a MainScope that it cancels at the end. Koin and the server are torn down after
 * each test.
 */
package com.velbelix.sportsnet.viewmodel

import com.velbelix.lib.media.player.ScheduleService
import com.velbelix.sportsnet.di.awaitValue
import com.velbelix.sportsnet.di.startAppKoin
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // MainApplication would start Koin of its own
class ViewModelModuleTest {
    private val server = MockWebServer()
    /**
     * The handler rethrows, so a failure in a view model's coroutine surfaces instead of being
     * dropped. It reaches the view models through parametersOf.
     */
    private val handler = CoroutineExceptionHandler { _, e -> throw e }

    @After
    fun tearDown() {
        stopKoin()
        server.shutdown()
    }

    /**
     * Gives one program's JSON, with start and end at the given hour offsets from now. For
     * example, ("Opener", -1, 2) began an hour ago and ends in two hours, so it covers the
     * present.
     */
    private fun program(title: String, fromHours: Long, toHours: Long): String {
        // The schedule API's time form, e.g. "Mon Dec 14 2026 07:30:00 GMT+5:30"
        val format = DateTimeFormatter.ofPattern("EEE MMM dd u HH:mm:ss O", Locale.US)
        // A fixed offset of +05:30 makes the "O" pattern print a form with minutes, such as
        // GMT+5:30.
        val now = ZonedDateTime.now(ZoneOffset.ofHoursMinutes(5, 30))
        return """{"title":"$title","description":null,"flair":"Home","startTime":"${format.format(now.plusHours(fromHours))}",""" +
            """"endTime":"${format.format(now.plusHours(toHours))}","programType":"game","programTmsId":"p-$title","seriesTmsId":"s1"}"""
    }

    @Test
    fun scheduleViewModelGivesFeaturedFullAndOnNow() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                when {
                    "featured-schedule" in request.path -> """{"programs":[${program("Derby", 26, 29)}]}"""
                    "full-schedule" in request.path -> """{"programs":[${program("Opener", -1, 2)},${program("Derby", 26, 29)}]}"""
                    else -> """{"onNow":${program("Past", -4, -2)},"upNext":${program("Opener", -1, 2)},"upNext2":${program("Derby", 26, 29)}}"""
                }
            )
        })
        val koin = startAppKoin(server)
        val viewModel = koin.get<ScheduleViewModel> { parametersOf(handler) }
        val polling = MainScope()

        viewModel.updateSchedules()
        // The broadcast's polling runs in its own scope, which is cancelled at the end so that it
        // does not outlive the test.
        koin.get<ScheduleService>().startScheduleBroadcast(polling)

        // Featured holds only Derby, which starts 26 hours ahead.
        assertEquals(listOf("Derby"), viewModel.featuredSchedule.awaitValue().map { it.title })
        assertEquals(listOf("Opener", "Derby"), viewModel.fullSchedule.awaitValue().map { it.title })
        // The expected on-now program is Opener, whose window contains now, and not "Past" from
        // the onNow field, which ended two hours ago.
        assertEquals("Opener", viewModel.onNowScheduledProgram.awaitValue().title)
        polling.cancel()
    }

    @Test
    fun vodFeedViewModelGivesPlaylists() {
        // Only one response is queued, so the view model has exactly one request to answer.
        // takeRequest below confirms that the request went to /feed.json.
        server.enqueue(MockResponse().setBody(
            """[{"title":"Highlights","items":[{"title":"Game 1","description":"Recap","thumbnail":null,""" +
                """"link":"l1","date":"2026-12-01","protected":true,"pid":"p1"}]},{"title":"Interviews","items":[]}]"""
        ))
        val viewModel = startAppKoin(server).get<VodFeedViewModel> { parametersOf(handler) }

        viewModel.updateVodFeeds()

        val feeds = viewModel.vodFeeds.awaitValue()
        assertEquals(listOf("Highlights", "Interviews"), feeds.map { it.title })
        // The feed's "protected": true must come through as isProtected on the first item.
        assertTrue(feeds[0].vodList[0].isProtected)
        assertEquals("/feed.json", server.takeRequest().path)
    }
}
