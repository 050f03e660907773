// Stand-in for the VOD feed, the per-video info and the playback redirect, from stubs/data/vod.json.
package com.velbelix.stubserver

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class VodApi internal constructor(private val data: StubData) {

    private fun playlists() = data.jsonObject("vod.json")["playlists"].list().map { it.obj() }

    internal fun videos(): List<Map<String, Any?>> = playlists().flatMap { it["items"].list().map { item -> item.obj() } }

    internal fun video(pid: String) = videos().firstOrNull { it.str("pid") == pid }

    internal fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val path = url.encodedPath()
        val base = request.origin()
        val file = data.jsonObject("vod.json")
        // the feed: watchFeedUrl
        if (path == file.str("feedPath")) {
            return jsonResponse(200, playlists().map { playlist ->
                mapOf("title" to playlist["title"], "items" to playlist["items"].list().map { feedItem(it.obj(), base) })
            })
        }
        // per-video info: vodPidEndpoint, ".../videos.id_[pid].json"
        val pid = Regex("/videos\\.id_([^/]+)\\.json$").find(path)?.groupValues?.get(1)
            ?: return StubServers.notFound(request)
        // a map of the matching videos by id: empty when none matches
        val video = video(pid) ?: return jsonResponse(200, emptyMap<String, Any>())
        return jsonResponse(200, mapOf(pid to mapOf(
            "authorFriendlyName" to video["author"],
            "brandId" to file["brandId"],
            "categories" to playlists().filter { p -> p["items"].list().any { it.obj().str("pid") == pid } }.map { it["title"] },
            "description" to video["description"],
            "duration" to video.num("duration"),
            "id" to pid,
            "openAccess" to (video["protected"] != true),
            "programId" to video["programId"],
            "taxonomyType" to video["taxonomyType"],
            "thumbnail" to "$base/images/vod/$pid.png",
            "title" to video["title"],
            "uploadDate" to uploadDate(video).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            "userCreatedItem" to false
        )))
    }

    /** vodPidPlaybackUrl "/s/{account}/{pid}?format=redirect&formats=MPEG-DASH": a redirect to the video's DASH manifest. */
    internal fun playback(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val segments = url.pathSegments()
        val pid = segments.getOrNull(2)
        if (segments.getOrNull(1) != data.jsonObject("vod.json").str("accountId") || pid == null || video(pid) == null) {
            return StubServers.notFound(request)
        }
        if (url.queryParameter("formats") != "MPEG-DASH") return MockResponse().setResponseCode(400).setBody("unsupported format")
        val manifest = "${request.origin()}/dash/vod/$pid/manifest.mpd"
        return if (url.queryParameter("format") == "redirect") MockResponse().setResponseCode(302).setHeader("Location", manifest)
        else jsonResponse(200, mapOf("url" to manifest))
    }

    private fun feedItem(video: Map<String, Any?>, base: String): Map<String, Any?> {
        val pid = video.str("pid")
        return mapOf(
            "title" to video["title"],
            "description" to video["description"],
            "thumbnail" to "$base/images/vod/$pid.png",
            "videoURL" to null,
            "link" to "$base/watch/video/$pid",
            "date" to DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(uploadDate(video).atStartOfDay(ZoneOffset.UTC)),
            "protected" to (video["protected"] == true),
            "pid" to pid
        )
    }

    /** Videos are dated by their age in days. */
    private fun uploadDate(video: Map<String, Any?>): LocalDate =
        LocalDate.now(StubServers.schedule.clock).minusDays(video.num("daysAgo")?.toLong() ?: 0)
}
