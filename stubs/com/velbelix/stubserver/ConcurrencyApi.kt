// Stand-in for the concurrency-session API (streams.adobeprimetime.com/v2/sessions): init, heartbeat validate, delete, per-household limit from stubs/data/concurrency.json.
package com.velbelix.stubserver

import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class ConcurrencyApi internal constructor(private val data: StubData) {
    data class Session(val id: String, val mvpd: String, val household: String, val started: Instant, var expires: Instant)

    /** Open sessions by id. */
    val sessions = ConcurrentHashMap<String, Session>()

    /** Overrides the data file's per-household limit when set. */
    @Volatile
    var householdLimit: Int? = null

    internal fun answer(request: RecordedRequest): MockResponse {
        val file = data.jsonObject("concurrency.json")
        // Only the user part of the Basic credentials decides access here, and the password after
        // the colon is never checked, where a Basic-authenticated service checks both.
        val clientId = request.getHeader("Authorization")?.takeIf { it.startsWith("Basic ") }?.let {
            String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())).substringBefore(':')
        }
        if (clientId == null || clientId !in file["clientIds"].list()) return jsonResponse(401, mapOf("error" to "unknown application"))
        // v2/sessions/{mvpd}/{uid}[/{session}]; the app encodes the uid before Retrofit encodes the path
        val segments = request.requestUrl.pathSegments().drop(2).map { decodeFully(it) }
        val now = Instant.now()
        sessions.values.removeIf { !it.expires.isAfter(now) }
        val ttl = (file.num("sessionSeconds") ?: 60.0).toLong()
        val limit = householdLimit ?: (file.num("maxSessionsPerHousehold") ?: 1.0).toInt()
        return when {
            request.method == "POST" && segments.size == 2 -> {
                val (mvpd, household) = segments
                val open = householdSessions(mvpd, household)
                if (open.size >= limit) return violation(file, limit, open)
                val session = Session(UUID.randomUUID().toString(), mvpd, household, now, now.plusSeconds(ttl))
                sessions[session.id] = session
                println("stubserver: concurrency session ${session.id} for $mvpd/$household (${open.size + 1}/$limit)")
                withTimes(MockResponse().setResponseCode(201).setHeader("Location", session.id), now, session.expires)
            }
            request.method == "POST" && segments.size == 3 -> {
                val session = sessions[segments[2]]?.takeIf { it.mvpd == segments[0] && it.household == segments[1] }
                    ?: return jsonResponse(410, mapOf("error" to "session expired or unknown"))
                // the household's oldest sessions within the limit stay valid; the others are told of the violation
                val open = householdSessions(session.mvpd, session.household).sortedBy { it.started }
                if (open.indexOf(session) >= limit) return violation(file, limit, open - session)
                session.expires = now.plusSeconds(ttl)
                withTimes(MockResponse().setResponseCode(200), now, session.expires)
            }
            request.method == "DELETE" && segments.size == 3 -> {
                val removed = sessions[segments[2]]?.takeIf { it.mvpd == segments[0] && it.household == segments[1] }
                if (removed == null) jsonResponse(404, mapOf("error" to "no such session"))
                else { sessions.remove(removed.id); MockResponse().setResponseCode(204) }
            }
            else -> StubServers.notFound(request)
        }
    }

    private fun householdSessions(mvpd: String, household: String) = sessions.values.filter { it.mvpd == mvpd && it.household == household }

    /** 409 with the advice document the app reads (ConcurrencyErrorContainerJson). */
    private fun violation(file: Map<String, Any?>, limit: Int, others: List<Session>) = jsonResponse(409, mapOf(
        "associatedAdvice" to listOf(mapOf(
            "type" to "rule-violation",
            "message" to "${file.str("message") ?: "Too many streams"} ($limit)",
            "policyName" to file["policyName"],
            "conflicts" to others.map { mapOf("sessionId" to it.id, "started" to it.started.toString()) },
            "ruleName" to file["ruleName"],
            "threshold" to limit,
            "attribute" to "household",
            "scope" to listOf("mvpd", "household")
        )),
        "obligations" to emptyList<Any>()
    ))

    private fun withTimes(response: MockResponse, now: Instant, expires: Instant) = response
        .setHeader("Date", HTTP_DATE.format(now))
        .setHeader("Expires", HTTP_DATE.format(expires))

    private fun decodeFully(segment: String): String {
        var value = segment
        while (value.contains('%')) value = URLDecoder.decode(value, "UTF-8").takeIf { it != value } ?: break
        return value
    }

    companion object {
        private val HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC)
    }
}
