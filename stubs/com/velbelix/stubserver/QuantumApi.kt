// Stand-in for the analytics SDK's CDN (configuration and requirements) and collector (records each POSTed bulk).
package com.velbelix.stubserver

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class QuantumApi internal constructor(private val data: StubData) {
    /** Each bulk received, as read from its JSON, with its Authorization header under "authorization". */
    val bulks: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()

    /** The names of every message received, in order. */
    val messageNames: List<String>
        get() = bulks.flatMap { bulk -> bulk["messages"].list().map { it.obj()["message"].obj().str("name").orEmpty() } }

    internal fun collect(request: RecordedRequest): MockResponse {
        if (request.method != "POST") return MockResponse().setResponseCode(405)
        val bulk = Json.read(request.body.readUtf8()) as? Map<*, *>
            ?: return jsonResponse(400, mapOf("error" to "not a bulk"))
        @Suppress("UNCHECKED_CAST")
        val messages = (bulk as Map<String, Any?>)["messages"].list().map { it.obj()["message"].obj() }
        if (messages.isEmpty() || messages.any { it.str("name") == null }) return jsonResponse(400, mapOf("error" to "bulk without named messages"))
        bulks += bulk + ("authorization" to request.getHeader("Authorization"))
        val visit = bulk["visit"].obj().str("visitId")
        println("stubserver: collector bulk ${bulks.size} visit $visit: " +
            messages.joinToString { "${it.num("sequenceNumber")?.toInt()}.${it.str("name")}" })
        return MockResponse().setResponseCode(200)
    }

    /**
     * {appName}/{appType}/cfg_{version}.json: the configuration, with the hash of the requirements it names;
     * {appName}/{appType}/{version}.json: the requirements (stubs/data/quantum/, else the app's embedded asset).
     */
    internal fun cdn(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl.pathSegments()
        if (segments.size != 3) return StubServers.notFound(request)
        // The app type segment is ignored here, so every app type gets the same files; a real CDN
        // serves each path as its own file.
        val (appName, _, name) = segments
        val config = name.startsWith("cfg_")
        val version = name.removePrefix("cfg_").removeSuffix(".json")
        val requirements = requirementsFile(appName, version) ?: return StubServers.notFound(request)
        if (!config) return MockResponse().setHeader("Content-Type", "application/json").setBody(requirements.readText())
        val hash = MessageDigest.getInstance("SHA-256").digest(requirements.readBytes()).joinToString("") { "%02x".format(it) }
        return jsonResponse(200, mapOf("config" to data.jsonObject("quantum/config.json"), "specsHash" to hash))
    }

    private fun requirementsFile(appName: String, version: String): File? = listOf(
        data.file("quantum/${appName}_$version.json"),
        File(data.dir, "../../src/main/assets/${appName}_$version.json")
    ).firstOrNull { it.isFile }
}
