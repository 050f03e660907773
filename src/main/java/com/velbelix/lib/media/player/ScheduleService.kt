/*
 * Fetches schedule data from the repository and publishes it on conflated broadcast channels, so
 * subscribers only see the latest value. startScheduleBroadcast runs a loop that fetches the
 * on-now/up-next data, picks the first program currently airing, and publishes it, or null if none
 * is airing. The loop then waits until that program ends, plus two more minutes, or just two
 * minutes when nothing airs. The featured and full schedules are fetched once per call and publish
 * an empty list when the repository returns null.
 */
package com.velbelix.lib.media.player

import com.velbelix.lib.common.isNullOrNotActive
import com.velbelix.sportsnet.data.RecentScheduledPrograms
import com.velbelix.sportsnet.data.ScheduledProgramJson
import com.velbelix.sportsnet.network.ScheduleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import timber.log.Timber

/**
 * Handles fetching schedule entries and broadcasting their updates
 */
class ScheduleService(
        private val scheduleRepository: ScheduleRepository
) {
    val fullSchedule = ConflatedBroadcastChannel<List<ScheduledProgramJson>>()
    val featuredSchedule = ConflatedBroadcastChannel<List<ScheduledProgramJson>>()

    val onNowScheduledProgram = ConflatedBroadcastChannel<ScheduledProgramJson?>()

    /**
     * Checked by startScheduleBroadcast before it launches, so a repeated call does not start a
     * second loop.
     */
    var onNowUpNextProducerJob: Job? = null

    fun startScheduleBroadcast(scope: CoroutineScope) {
        if (!onNowUpNextProducerJob.isNullOrNotActive()) {
            return
        }

        onNowUpNextProducerJob = scope.launch {
            while (isActive) {
                val onNowUpNext = updateOnNowUpNext()
                val onNowProgram = onNowUpNext?.getOnNowProgram()
                analyticsIgnoreOnNowLoadException = false
                // Null is published too, so subscribers clear a stale program when nothing is
                // airing.
                onNowScheduledProgram.trySend(onNowProgram)

                if (onNowProgram != null) {
                    // If endTime has already passed, this is negative and delay returns at once.
                    // An end 90 seconds away gives a wait of 90010 ms.
                    val refreshTime = Duration.between(LocalDateTime.now(), onNowProgram.endTime)
                    Timber.v("refreshTime: $refreshTime onNow: $onNowProgram")
                    delay(refreshTime.toMillis() + 10) // 10 milliseconds of breathing room

                    // onNowUpNext cannot be null here, because onNowProgram came from it.
                    onNowUpNext!!.getOnNowProgram()?.let { onNowScheduledProgram.trySend(it) }
                    delay(Duration.ofMinutes(2).toMillis())
                } else {
                    Timber.e("No onNow in onNowUpNext json")
                    delay(Duration.ofMinutes(2).toMillis())
                }
            }
        }
    }

    var analyticsIgnoreOnNowLoadException = true
    var analyticsFutureDateAlreadyCalled = false
    var analyticsScheduleFeedErrorAlreadyCalled = false

    internal suspend fun updateOnNowUpNext(): RecentScheduledPrograms? {
        return scheduleRepository.getOnNowUpNext()
    }

    // First of onNow, upNext, upNext2 that is currently airing
    private fun RecentScheduledPrograms.getOnNowProgram(): ScheduledProgramJson? {
        // Checks onNow first, then upNext, then upNext2.
        return when {
            onNow.currentEvent -> onNow
            upNext.currentEvent -> upNext
            upNext2.currentEvent -> upNext2
            else -> null
        }
    }

    fun updateFeaturedSchedule(scope: CoroutineScope): Job {
        return scope.launch {
            val featuredScheduledPrograms = scheduleRepository.getFeaturedSchedule()
            // Null from the repository becomes an empty list, so subscribers still get a value.
            featuredSchedule.trySend(featuredScheduledPrograms ?: emptyList())
        }
    }

    fun updateFullSchedule(scope: CoroutineScope): Job {
        return scope.launch {
            val fullScheduledPrograms = scheduleRepository.getFullSchedule()
            fullSchedule.trySend(fullScheduledPrograms ?: emptyList())
        }
    }

}
