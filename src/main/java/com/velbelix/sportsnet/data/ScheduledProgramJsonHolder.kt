/*
 * Data class holding the list of scheduled programs under "programs".
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduledProgramJsonHolder(val programs:List<ScheduledProgramJson>)
