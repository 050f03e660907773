/*
 * Opens DRM license HTTP requests and decides whether to attach a freshly fetched bearer token.
 * `open` is the only entry point: it may rewrite the DataSpec through `useFreshToken`, clears the
 * shared `DrmData.initialToken`, and then delegates to the default HTTP source. Failures, both in
 * token refresh and in the request itself, are reported to the player as non-fatal error events
 * through `publishPlayerWarning`. After that reporting, request failures are still thrown.
 */
package com.velbelix.exoplayer

import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.quaradex.camp.common.CampDRM
import com.quaradex.camp.common.CampLicenseConfiguration
import com.quaradex.camp.common.CampPlayer
import com.quaradex.camp.common.CampPlayerException
import com.quaradex.camp.common.Event

internal class DrmHttpDataSource(
    private val drmConfig: CampDRM,
    private val player: CampPlayer
) : DefaultHttpDataSource(System.getProperty("http.agent") ?: "") {

    override fun open(dataSpec: DataSpec): Long {
        val drmTokenCallback = drmConfig.licenseConfig.drmTokenCallback
        val path = dataSpec.uri.path
        var drmDataSpec: DataSpec = dataSpec
        // Requests whose path contains "certificateprovisioning", or that have no path, skip token
        // handling and go out unchanged.
        if (path != null && !path.contains("certificateprovisioning")) {
            if (drmTokenCallback != null) {
                if (DrmData.initialToken == null) {
                    // Once the initial token has been consumed, request a fresh token for each call.
                    drmDataSpec = useFreshToken(drmTokenCallback, drmDataSpec)
                }
            }
        }
        // This is cleared on every open, so only the first request after a token is stored goes
        // out without a refreshed header. Every later request gets one.
        DrmData.initialToken = null
        try {
            return super.open(drmDataSpec)
        } catch (e: Throwable) {
            // Only this exception type carries response headers and a body, so the warning
            // includes them. The body is decoded with the platform default charset.
            if (e is HttpDataSource.InvalidResponseCodeException) {
                publishPlayerWarning(
                    "License request failed: " + "${e.headerFields} ${String(e.responseBody)}"
                )
            } else {
                publishPlayerWarning("License request failed: " + e.stackTraceToString())
            }
            // The exception is rethrown so the caller still sees the failure. The published event
            // is only a non-fatal warning.
            throw e
        }
    }

    private fun useFreshToken(tokenCallback: CampLicenseConfiguration.DrmTokenCallback, dataSpec: DataSpec): DataSpec {
        // A failed refresh is reported and turned into null rather than aborting the open.
        val drmToken: String? = try {
            tokenCallback.refreshDrmToken()
        } catch (e: Exception) {
            publishPlayerWarning("Drm token refresh failed: " + e.stackTraceToString())
            null
        }

        val authorization = "Bearer $drmToken"
        // The Authorization header is added on top of any headers the DataSpec already carries.
        return dataSpec.withAdditionalHeaders(mapOf("Authorization" to authorization))
    }

    private fun publishPlayerWarning(data: String) {
        player.publish(
            Event.EventNonFatalPlayerError(
                0L,
                CampPlayerException().setData(data)
            )
        )
    }
}
