/*
 * Exposes three schedule fetches through SpectrumRepository.tryGet, each with its own error
 * message. A non-successful response throws an Exception with that message, and a successful one
 * with no body yields null.
 */
package com.velbelix.sportsnet.network

import com.velbelix.sportsnet.data.RecentScheduledPrograms
import com.velbelix.sportsnet.data.ScheduledProgramJson
import com.velbelix.sportsnet.network.interfaces.ScheduleApi

class ScheduleRepository(private val scheduleApi: ScheduleApi) : SpectrumRepository() {

    suspend fun getFeaturedSchedule(): List<ScheduledProgramJson>? {
        // The programs list is read only from a non-null body, so a null body stays null instead
        // of failing.
        return tryGet({ scheduleApi.featuredSchedule() }, "Exception getting Featured Schedule")
            ?.programs
    }

    suspend fun getFullSchedule(): List<ScheduledProgramJson>? {
        return tryGet({ scheduleApi.fullSchedule() }, "Exception getting Full Schedule")?.programs
    }

    suspend fun getOnNowUpNext(): RecentScheduledPrograms? {
        return tryGet({ scheduleApi.onNowUpNext() }, "Exception getting On Now / Up Next")
    }


}
