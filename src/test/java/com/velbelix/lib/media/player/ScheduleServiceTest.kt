/*
 * Tests ScheduleService's on-now broadcast and its refetch timing against a fake ScheduleApi, on
 * the virtual clock of runTest. The fake records the virtual time of every onNowUpNext call, so
 * fetchTimes shows when the service fetched. The programs' times are built from the wall clock,
 * while the service's waits run on the test scheduler. The broadcast runs in backgroundScope,
 * which runTest cancels at the end; runCurrent and advanceTimeBy step it forward.
 */
package com.velbelix.lib.media.player

import com.velbelix.sportsnet.data.RecentScheduledPrograms
import com.velbelix.sportsnet.data.ScheduledProgramJson
import com.velbelix.sportsnet.data.ScheduledProgramJsonHolder
import com.velbelix.sportsnet.network.ScheduleRepository
import com.velbelix.sportsnet.network.interfaces.ScheduleApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.app.Application
import org.threeten.bp.LocalDateTime
import retrofit2.Response

// Under Robolectric: the coroutines test dispatcher looks up android.os.Build, which only the sandbox provides.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScheduleServiceTest {

    /**
     * Fills the remaining fields with nulls and fixed strings; the second id is derived from the
     * title, so each program gets its own.
     */
    private fun program(title: String, start: LocalDateTime, end: LocalDateTime) =
        ScheduledProgramJson(title, null, null, start, end, "game", "$title-tms", "series")

    /** The schedule API as the app calls it, answering from a fixed on-now/up-next document. */
    private class Api(val recent: RecentScheduledPrograms, val scope: TestScope) : ScheduleApi {
        // Virtual milliseconds since the test began, one entry per onNowUpNext call.
        val fetchTimes = mutableListOf<Long>()
        // Only onNowUpNext is used by the service here; the other endpoints throw if called.
        override suspend fun featuredSchedule(): Response<ScheduledProgramJsonHolder> = throw NotImplementedError()
        override suspend fun fullSchedule(): Response<ScheduledProgramJsonHolder> = throw NotImplementedError()
        override suspend fun onNowUpNext(): Response<RecentScheduledPrograms> {
            fetchTimes += scope.testScheduler.currentTime
            return Response.success(recent)
        }
    }

    @Test
    fun onNowIsBroadcastAndRefetchedTwoMinutesAfterItEnds() = runTest {
        val now = LocalDateTime.now()
        val api = Api(
            RecentScheduledPrograms(
                program("Past", now.minusHours(3), now.minusHours(2)),
                program("Game", now.minusHours(1), now.plusMinutes(30)),
                program("Later", now.plusMinutes(30), now.plusHours(2))
            ),
            this
        )
        val service = ScheduleService(ScheduleRepository(api))
        val onNow = service.onNowScheduledProgram.openSubscription()

        service.startScheduleBroadcast(backgroundScope)
        // Runs the start-up fetch at virtual time 0 without moving the clock.
        runCurrent()
        // Game is the only program whose span holds now: Past has ended and Later has not started.
        assertEquals("Game", onNow.receive()?.title)
        assertEquals(listOf(0L), api.fetchTimes)

        // Still one fetch up to the end of the program plus two minutes, then the next one.
        advanceTimeBy(31 * 60_000L)
        assertEquals(1, api.fetchTimes.size)
        advanceTimeBy(2 * 60_000L)
        assertEquals(2, api.fetchTimes.size)
        // The second fetch is expected near 32 minutes. The 5 s tolerance covers the wall-clock
        // time that passes between building the programs and the service computing its delay.
        assertEquals(32 * 60_000.0, api.fetchTimes[1].toDouble(), 5_000.0)
    }

    @Test
    fun nothingOnNowBroadcastsNullAndRefetchesEveryTwoMinutes() = runTest {
        val now = LocalDateTime.now()
        val api = Api(
            RecentScheduledPrograms(
                program("Past", now.minusHours(3), now.minusHours(2)),
                program("Soon", now.plusHours(1), now.plusHours(2)),
                program("Later", now.plusHours(2), now.plusHours(3))
            ),
            this
        )
        val service = ScheduleService(ScheduleRepository(api))
        val onNow = service.onNowScheduledProgram.openSubscription()

        service.startScheduleBroadcast(backgroundScope)
        runCurrent()
        // The first item on the channel is null when nothing is on.
        assertEquals(null, onNow.receive())
        // The extra 1 ms also runs the fetch due at exactly 120 000 ms; advanceTimeBy alone does
        // not run tasks due at the target time.
        advanceTimeBy(2 * 60_000L + 1)
        // The second fetch comes after two minutes, not at Soon's start an hour away.
        assertEquals(listOf(0L, 120_000L), api.fetchTimes)
    }
}
