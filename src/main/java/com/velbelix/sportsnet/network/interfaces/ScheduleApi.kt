/*
 * Retrofit interface for three program-schedule endpoints, each returning the raw Response so
 * callers can check status before reading the body.
 */
package com.velbelix.sportsnet.network.interfaces

import com.velbelix.sportsnet.data.RecentScheduledPrograms
import com.velbelix.sportsnet.data.ScheduledProgramJsonHolder
import retrofit2.Response
import retrofit2.http.GET

interface ScheduleApi {
    /**
     * All three paths share one fixed numeric segment and end with a slash.
     */
    @GET("v1/epgs/featured-schedule/77376/")
    suspend fun featuredSchedule(): Response<ScheduledProgramJsonHolder>

    @GET("v1/epgs/full-schedule/77376/")
    suspend fun fullSchedule(): Response<ScheduledProgramJsonHolder>

    @GET("v1/epgs/on-now-up-next/77376/")
    suspend fun onNowUpNext(): Response<RecentScheduledPrograms>
}
