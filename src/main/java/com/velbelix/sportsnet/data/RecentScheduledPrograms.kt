/*
 * Holds the program on now and the next two, none nullable, with a Moshi-generated adapter.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecentScheduledPrograms(
    val onNow: ScheduledProgramJson,
    val upNext: ScheduledProgramJson,
    val upNext2: ScheduledProgramJson
)
