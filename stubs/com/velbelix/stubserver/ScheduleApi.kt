// Stand-in for the schedule API (ravenHost v1/epgs/...): featured, full and on-now/up-next from stubs/data/schedule.json and the clock.
package com.velbelix.stubserver

import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class ScheduleApi internal constructor(private val data: StubData) {
    /** The clock the schedule is laid against; tests may set another. */
    var clock: Clock = Clock.systemDefaultZone()

    internal data class Program(val fields: Map<String, Any?>, val start: ZonedDateTime, val end: ZonedDateTime) {
        val featured get() = fields["featured"] == true
    }

    internal fun answer(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl.pathSegments()
        // v1/epgs/{kind}/{scheduleId}/
        val kind = segments.getOrNull(2)
        val scheduleId = segments.getOrNull(3)
        val file = data.jsonObject("schedule.json")
        if (scheduleId != file.str("scheduleId")) return StubServers.notFound(request)
        val now = ZonedDateTime.now(clock)
        val programs = programs(file, now)
        return when (kind) {
            "featured-schedule" -> jsonResponse(200, mapOf("programs" to
                programs.filter { it.featured && it.end.isAfter(now) }.map { it.json() }))
            "full-schedule" -> jsonResponse(200, mapOf("programs" to programs.map { it.json() }))
            "on-now-up-next" -> {
                val index = programs.indexOfFirst { !now.isBefore(it.start) && now.isBefore(it.end) }
                if (index < 0 || index + 2 >= programs.size) jsonResponse(404, mapOf("error" to "nothing on now"))
                else jsonResponse(200, mapOf(
                    "onNow" to programs[index].json(),
                    "upNext" to programs[index + 1].json(),
                    "upNext2" to programs[index + 2].json()
                ))
            }
            else -> StubServers.notFound(request)
        }
    }

    /**
     * The days of the window (today - daysBefore .. today + daysAfter, in the schedule's time zone): each day's
     * daily programs and the games set on that day (day = offset from today), the gaps filled with the filler
     * shows in turn, each at most its length and cut at the next program.
     */
    internal fun programs(file: Map<String, Any?>, now: ZonedDateTime): List<Program> {
        val zone = ZoneId.of(file.str("timeZone") ?: "UTC")
        val today = now.withZoneSameInstant(zone).toLocalDate()
        val before = file.num("daysBefore")?.toLong() ?: 1
        val after = file.num("daysAfter")?.toLong() ?: 6
        val fixed = mutableListOf<Program>()
        for (offset in -before..after) {
            val day = today.plusDays(offset)
            val games = file["games"].list().map { it.obj() }.filter { it.num("day")?.toLong() == offset }
                .map { program(it, day, zone) }
            // a game takes the place of the daily programs it overlaps
            fixed += games + file["daily"].list().map { program(it.obj(), day, zone) }
                .filter { daily -> games.none { it.start.isBefore(daily.end) && daily.start.isBefore(it.end) } }
        }
        fixed.sortBy { it.start }
        val fillers = file["filler"].list().map { it.obj() }
        val start = today.minusDays(before).atStartOfDay(zone)
        val end = today.plusDays(after + 1).atStartOfDay(zone)
        val all = mutableListOf<Program>()
        var cursor = start
        var fillerIndex = 0
        for (program in fixed + Program(emptyMap(), end, end)) {
            while (cursor.isBefore(program.start) && fillers.isNotEmpty()) {
                val filler = fillers[fillerIndex++ % fillers.size]
                val length = Duration.ofMinutes(filler.num("minutes")?.toLong() ?: 60)
                val stop = minOf(cursor.plus(length), program.start)
                val id = "${filler.str("seriesTmsId")}${DateTimeFormatter.ofPattern("yyyyMMddHHmm").format(cursor)}"
                all += Program(filler + ("programTmsId" to id), cursor, stop)
                cursor = stop
            }
            if (program.fields.isNotEmpty()) {
                all += program
                cursor = maxOf(cursor, program.end)
            }
        }
        return all
    }

    private fun program(fields: Map<String, Any?>, day: LocalDate, zone: ZoneId): Program {
        val start = day.atTime(LocalTime.parse(fields.str("start"))).atZone(zone)
        return Program(fields, start, start.plusMinutes(fields.num("minutes")?.toLong() ?: 60))
    }

    private fun Program.json() = mapOf(
        "title" to fields["title"],
        "description" to fields["description"],
        "flair" to fields["flair"],
        "startTime" to TIME.format(start),
        "endTime" to TIME.format(end),
        "programType" to fields["programType"],
        "programTmsId" to fields["programTmsId"],
        "seriesTmsId" to fields["seriesTmsId"]
    )

    companion object {
        /** The API's time form, e.g. "Mon Dec 14 2026 19:05:00 GMT-0800". */
        private val TIME = DateTimeFormatter.ofPattern("EEE MMM dd yyyy HH:mm:ss 'GMT'xx", Locale.US)
    }
}
