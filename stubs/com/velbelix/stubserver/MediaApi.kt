// Stand-in for the media hosts: DASH manifests (live with its ad EventStream, VOD), fMP4 segments, placeholder images and ad tracking pixels.
package com.velbelix.stubserver

import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.Deflater
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class MediaApi internal constructor(private val data: StubData) {
    /** Each ad tracking call received: "adId event". */
    val trackingCalls: MutableList<String> = CopyOnWriteArrayList()

    internal fun dash(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        // dash/{live|vod}/{id}/manifest.mpd | dash/{live|vod}/{id}/seg/{init.mp4|n.m4s}
        val segments = url.pathSegments()
        val (kind, id) = (segments.getOrNull(1) ?: "") to (segments.getOrNull(2) ?: "")
        val live = kind == "live" && channel(id) != null
        val vodSeconds = if (kind == "vod") StubServers.vod.video(id)?.num("duration") else null
        if (!live && vodSeconds == null) return StubServers.notFound(request)
        val file = segments.last()
        return when {
            file == "manifest.mpd" -> MockResponse().setHeader("Content-Type", "application/dash+xml")
                .setBody(if (live) liveManifest(request, channel(id)!!) else vodManifest(request, vodSeconds!!))
            file == "init.mp4" -> binary(Mp4.init(WIDTH, HEIGHT))
            file.endsWith(".m4s") -> {
                val number = file.removeSuffix(".m4s").toLongOrNull() ?: return StubServers.notFound(request)
                // a live segment exists once its end has passed; a VOD segment while within the duration
                val available = if (live) (number + 1) * SEGMENT_SECONDS <= secondsSinceStart()
                else number >= 0 && number * SEGMENT_SECONDS < vodSeconds!!
                if (!available) StubServers.notFound(request) else binary(Mp4.segment(WIDTH, HEIGHT, number, SEGMENT_SECONDS, FPS))
            }
            else -> StubServers.notFound(request)
        }
    }

    private fun channel(id: String) = data.jsonObject("live.json")["channels"].list().map { it.obj() }.firstOrNull { it.str("id") == id }

    private fun binary(bytes: ByteArray) = MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(bytes))

    /** The live stream starts each day at midnight UTC. */
    private fun liveStart(): Instant = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant()
    private fun secondsSinceStart() = Duration.between(liveStart(), Instant.now()).seconds

    /** The manifest's own folder, so that segment URLs don't depend on redirects. */
    private fun baseUrl(request: RecordedRequest) =
        "  <BaseURL>${request.origin()}${request.requestUrl.encodedPath().substringBeforeLast('/')}/</BaseURL>\n"

    private fun vodManifest(request: RecordedRequest, seconds: Double) = """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" profiles="urn:mpeg:dash:profile:isoff-live:2011" minBufferTime="PT2S" mediaPresentationDuration="PT${seconds}S">
${baseUrl(request)}  <Period id="0" start="PT0S">
${adaptationSet(null)}
  </Period>
</MPD>
"""

    /**
     * A dynamic MPD from the clock. With DAI on, the period's EventStream holds the ad breaks of the channel's
     * plan (every adBreakEveryMinutes since the start) around now: opportunity start, each ad's VAST, end.
     */
    private fun liveManifest(request: RecordedRequest, channel: Map<String, Any?>): String {
        val url = request.requestUrl
        val start = liveStart()
        val events = StringBuilder()
        if (url.queryParameter("dai") != "false") {
            val every = (channel.num("adBreakEveryMinutes") ?: 15.0).toLong() * 60
            val now = secondsSinceStart()
            val ads = channel["ads"].list().map { it.obj() }
            for (breakIndex in (now / every - 1)..(now / every + 1)) {
                if (breakIndex < 1 || ads.isEmpty()) continue
                var at = breakIndex * every * 1000
                events.append(event(breakIndex * 100, at, "<CharterDAI:OpportunityStart><CharterDAI:Payload/></CharterDAI:OpportunityStart>"))
                ads.forEachIndexed { position, ad ->
                    val adId = "${ad.str("id")}-$breakIndex"
                    val vast = vast(request, adId, ad)
                    events.append(event(breakIndex * 100 + position + 1, at,
                        "<CharterDAI:PlacementStart><CharterDAI:Payload type=\"vast\" encoding=\"base64\">" +
                            Base64.getEncoder().encodeToString(vast.toByteArray()) + "</CharterDAI:Payload></CharterDAI:PlacementStart>"))
                    at += (ad.num("seconds") ?: 30.0).toLong() * 1000
                }
                events.append(event(breakIndex * 100 + 99, at, "<CharterDAI:OpportunityEnd><CharterDAI:Payload/></CharterDAI:OpportunityEnd>"))
            }
        }
        val iso = DateTimeFormatter.ISO_INSTANT
        return """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:CharterDAI="urn:charter:dai:2018" type="dynamic" profiles="urn:mpeg:dash:profile:isoff-live:2011" minBufferTime="PT2S" availabilityStartTime="${iso.format(start)}" publishTime="${iso.format(Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS))}" minimumUpdatePeriod="PT10S" timeShiftBufferDepth="PT60S" suggestedPresentationDelay="PT16S">
${baseUrl(request)}  <Period id="${LocalDate.now(ZoneOffset.UTC)}" start="PT0S">
    <EventStream schemeIdUri="urn:charter:dai:2018" timescale="1000">
$events    </EventStream>
${adaptationSet(channel.str("contentId"))}
  </Period>
</MPD>
"""
    }

    private fun event(id: Long, atMs: Long, body: String) = "      <Event id=\"$id\" presentationTime=\"$atMs\">$body</Event>\n"

    /** The VAST of one ad: its tracking URLs lead back to this server. */
    private fun vast(request: RecordedRequest, adId: String, ad: Map<String, Any?>): String {
        val seconds = (ad.num("seconds") ?: 30.0).toLong()
        val track = { event: String -> "${request.origin()}/track/$adId/$event" }
        val duration = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        val trackings = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")
            .joinToString("") { "<Tracking event=\"$it\">${track(it)}</Tracking>" }
        return "<adlist><Ad id=\"$adId\"><InLine><AdTitle>${ad.str("title")}</AdTitle><Impression>${track("impression")}</Impression>" +
            "<Error>${track("error")}</Error><Creatives><Creative id=\"$adId-c\"><Linear><Duration>$duration</Duration>" +
            "<TrackingEvents>$trackings</TrackingEvents></Linear></Creative></Creatives></InLine></Ad></adlist>"
    }

    /** The one video adaptation set; live content carries a Widevine ContentProtection with a pssh made from its content id. */
    private fun adaptationSet(contentId: String?): String {
        val protection = contentId?.let {
            """
      <ContentProtection schemeIdUri="urn:mpeg:dash:mp4protection:2011" value="cenc"/>
      <ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"><cenc:pssh xmlns:cenc="urn:mpeg:cenc:2013">${Base64.getEncoder().encodeToString(Mp4.widevinePssh(it))}</cenc:pssh></ContentProtection>"""
        }.orEmpty()
        return """    <AdaptationSet mimeType="video/mp4" segmentAlignment="true" startWithSAP="1">$protection
      <SegmentTemplate timescale="1000" duration="${SEGMENT_SECONDS * 1000}" startNumber="0" initialization="seg/init.mp4" media="seg/${'$'}Number${'$'}.m4s"/>
      <Representation id="video" codecs="avc1.42c00a" width="$WIDTH" height="$HEIGHT" frameRate="$FPS" bandwidth="200000"/>
    </AdaptationSet>"""
    }

    /** A plain placeholder PNG: one solid colour picked from the path; ?w= and ?h= set the size. */
    internal fun image(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val width = url.queryParameter("w")?.toIntOrNull()?.coerceIn(1, 1024) ?: 160
        val height = url.queryParameter("h")?.toIntOrNull()?.coerceIn(1, 1024) ?: 90
        val rgb = url.encodedPath().hashCode() and 0x7f7f7f or 0x404040
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(width, height, rgb)))
    }

    internal fun track(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl.pathSegments()
        trackingCalls += "${segments.getOrNull(1)} ${segments.getOrNull(2)}"
        println("stubserver: ad tracking ${segments.getOrNull(1)} ${segments.getOrNull(2)}")
        return MockResponse().setResponseCode(204)
    }

    private fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + width * 3).also { r ->
            for (x in 0 until width) { r[1 + x * 3] = (rgb shr 16).toByte(); r[2 + x * 3] = (rgb shr 8).toByte(); r[3 + x * 3] = rgb.toByte() }
        }
        val raw = ByteArrayOutputStream().apply { repeat(height) { write(row) } }.toByteArray()
        val deflater = Deflater().apply { setInput(raw); finish() }
        val compressed = ByteArrayOutputStream().apply {
            val buffer = ByteArray(8192)
            while (!deflater.finished()) write(buffer, 0, deflater.deflate(buffer))
        }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            out.write(Mp4.int32(body.size)); out.write(type.toByteArray()); out.write(body)
            out.write(Mp4.int32(CRC32().apply { update(type.toByteArray()); update(body) }.value.toInt()))
        }
        chunk("IHDR", Mp4.int32(width) + Mp4.int32(height) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", compressed)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private companion object {
        const val WIDTH = 64
        const val HEIGHT = 64
        const val FPS = 2
        const val SEGMENT_SECONDS = 2L
    }
}
