// Stand-in for the live-stream session API (servicesHost .../streams/{channel}/{resource}/.../dash) and the DRM licence server.
package com.velbelix.stubserver

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class LiveApi internal constructor(private val data: StubData) {
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** The claims of each licence granted, in order. */
    val licenses: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()

    /**
     * Checks the authorization token (one the sign-in service granted for the path's resource, stubs/data/accessenabler.json),
     * that the household id is that user's, and that the zip code is in the channel's area (stubs/data/live.json);
     * answers the session document, or 401 (token or household) / 403 (zip code outside the area).
     */
    internal fun session(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val segments = url.pathSegments()
        // api/public/adp/v3/streams/{channel}/{resource}/{resource}/{encryption}/dash
        val streams = segments.indexOf("streams")
        val channelId = segments.getOrNull(streams + 1)
        val resource = segments.getOrNull(streams + 2)
        val live = data.jsonObject("live.json")
        val channel = live["channels"].list().map { it.obj() }
            .firstOrNull { it.str("id") == channelId && it.str("resource") == resource && segments.last() == "dash" }
            ?: return StubServers.notFound(request)
        val token = url.queryParameter("token")
        val provider = accessEnabler()["providers"].list().map { it.obj() }
            .firstOrNull { token != null && it["tokens"].obj()[resource] == token }
            ?: return jsonResponse(401, mapOf("error" to "token not valid for $resource"))
        val metadata = provider["metadata"].obj()
        val household = listOf("householdID", "upstreamUserID", "userID").map { metadata.str(it) }.firstOrNull { !it.isNullOrBlank() }
        // the app encodes the household id once more before the query encoding
        val sentHousehold = url.queryParameter("householdId")?.let { java.net.URLDecoder.decode(it, "UTF-8") }
        if (household == null || sentHousehold != household) return jsonResponse(401, mapOf("error" to "household not matching the token"))
        val zip = url.queryParameter("zipCode")
        if (zip == null || zip !in channel["zipCodes"].list()) return jsonResponse(403, mapOf("error" to "zip code $zip outside the area"))

        val sessionId = UUID.randomUUID().toString()
        val contentId = channel.str("contentId")!!
        val dai = url.queryParameter("dai") != "false"
        val now = Instant.now().epochSecond
        val jwt = jwt(mapOf(
            "sub" to household, "mvpd" to provider["id"], "cid" to contentId, "sid" to sessionId,
            "vcid" to url.queryParameter("vcid"), "iat" to now, "exp" to now + (live.num("tokenSeconds")?.toLong() ?: 3600)
        ))
        val base = request.origin()
        println("stubserver: live session $sessionId for ${provider["id"]}/$household zip $zip")
        return jsonResponse(200, mapOf(
            "stream_url" to "$base/dash/live/$channelId/manifest.mpd?sid=$sessionId${if (dai) "" else "&dai=false"}",
            "jwtToken" to jwt,
            "dai" to dai,
            "drm" to true,
            "drmContentId" to "${contentId}_$sessionId"
        ))
    }

    /** The licence server: the bearer token must be a session token this server issued and not expired. */
    internal fun license(request: RecordedRequest): MockResponse {
        if (request.method != "POST") return MockResponse().setResponseCode(405)
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        val claims = token?.let(::verify)
            ?: return jsonResponse(403, mapOf("error" to "licence token missing, forged or expired"))
        // Only the size of the challenge is looked at and its content is never parsed, while a
        // real Widevine licence server decodes the challenge it is sent.
        if (request.bodySize <= 0) return jsonResponse(400, mapOf("error" to "no licence challenge"))
        licenses += claims
        val contentId = claims.str("cid")!!
        val seed = data.jsonObject("live.json").str("keySeed").orEmpty()
        fun derive(label: String) = MessageDigest.getInstance("SHA-256").digest("$label:$seed:$contentId".toByteArray()).copyOf(16)
        val b64 = Base64.getUrlEncoder().withoutPadding()
        println("stubserver: licence for $contentId (session ${claims["sid"]})")
        // The reply is a ClearKey-style JSON Web Key set (kty oct, kid, k) rather than the binary
        // licence message a Widevine licence server returns.
        return jsonResponse(200, mapOf(
            "keys" to listOf(mapOf("kty" to "oct", "kid" to b64.encodeToString(derive("kid")), "k" to b64.encodeToString(derive("key")))),
            "type" to "temporary"
        ))
    }

    /** The sign-in stand-in's settings: the same file it reads (-Daccessenabler.settings, else stubs/data/accessenabler.json). */
    private fun accessEnabler(): Map<String, Any?> =
        Json.readObject((System.getProperty("accessenabler.settings")?.let(::File) ?: data.file("accessenabler.json")).readText())

    private fun jwt(claims: Map<String, Any?>): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val body = b64.encodeToString(Json.write(mapOf("alg" to "HS256", "typ" to "JWT")).toByteArray()) + "." +
            b64.encodeToString(Json.write(claims).toByteArray())
        return body + "." + b64.encodeToString(sign(body))
    }

    private fun verify(token: String): Map<String, Any?>? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(signature, sign("${parts[0]}.${parts[1]}"))) return null
        val claims = Json.readObject(String(Base64.getUrlDecoder().decode(parts[1])))
        return claims.takeIf { (it.num("exp") ?: 0.0) > Instant.now().epochSecond }
    }

    private fun sign(text: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256")); doFinal(text.toByteArray())
    }
}
