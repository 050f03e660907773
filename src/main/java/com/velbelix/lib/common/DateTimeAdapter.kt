/*
 * A Moshi adapter that converts between timestamp text with a localized GMT offset and
 * LocalDateTime. Parsing reads a zoned time, moves it to the system default zone and drops the
 * zone. Writing attaches that zone again before formatting.
 */
package com.velbelix.lib.common

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import java.util.Locale

import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

class DateTimeAdapter {
    @FromJson
    fun fromJson(dateTimeString: String): LocalDateTime {

        // A colon is added only when the third-to-last character is not already one.
        val dateTime = if (!dateTimeString.takeLast(3).startsWith(':')){
            FORMATTER.parse(dateTimeString.fixZoneOffsetFormat(), ZonedDateTime::from)
        } else {
            FORMATTER.parse(dateTimeString, ZonedDateTime::from)
        }

        // The instant is kept, so the local time returned depends on the device zone.
        return dateTime
            .withZoneSameInstant(ZoneId.systemDefault())
            .toLocalDateTime()
    }

    /**
     * Puts a colon before the last two characters, so GMT-0500 becomes GMT-05:00.
     */
    private fun String.fixZoneOffsetFormat(): String =
        this.substring(0, lastIndex - 1) + ":" + this.substring(lastIndex - 1)

    /**
     * Formatting with pattern letter O needs an offset, so the time is placed in the device zone.
     */
    @ToJson
    fun toJson(dateTime: LocalDateTime): String {
        return FORMATTER.format(dateTime.atZone(ZoneId.systemDefault()))
    }

    companion object {
        /**
         * Locale.US keeps day and month names in English whatever the device locale.
         */
        private val FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM dd u HH:mm:ss O", Locale.US)
    }
}
