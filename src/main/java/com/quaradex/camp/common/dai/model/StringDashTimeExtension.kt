package com.quaradex.camp.common.dai.model

import java.util.concurrent.TimeUnit

/**
 *  Parses the hour, minute and second parts of a DASH duration such as PT1H2M3.5S
 */
private fun hours(text: String): Long {

    Regex("(\\d+)H").find(text)?.groupValues?.let { groups ->
        // groups are the whole match and the captured number
        if (groups.size == 2) {
            return groups.last().toLongOrNull() ?: 0
        }

    }
    return 0

}

private fun minutes(text: String): Long {

    // This also matches the M in a date part such as P1M, so months would be read as minutes.
    Regex("(\\d+)M").find(text)?.groupValues?.let { groups ->
        // groups are the whole match and the captured number
        if (groups.size == 2) {
            return groups.last().toLongOrNull() ?: 0
        }

    }
    return 0

}

private fun seconds(text: String): Float {

    // The number may be signed or fractional. A bare "S" captures empty text, which falls back to
    // zero.
    Regex("([+-]?\\d*\\.?\\d*)S").find(text)?.groupValues?.let { groups ->
        // groups are the whole match and the captured number
        if (groups.size == 2) {
            return groups.last().toFloatOrNull() ?: 0f
        }

    }
    return 0f

}

fun String.dashTimeToMilliseconds(): Long {

    val hours = hours(this)
    val minutes = minutes(this)
    val seconds = seconds(this)

    // Example: PT1H2M3.5S gives 3600000 plus 120000 plus 3500, which is 3723500 ms. Fractions
    // below a millisecond are dropped.
    return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + (seconds * 1000f).toLong()

}
