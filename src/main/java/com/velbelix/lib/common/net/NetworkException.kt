/*
 * Sealed IOException hierarchy whose subtypes each carry the OkHttp Request they concern, so
 * callers can branch on the subtype with when.
 */
package com.velbelix.lib.common.net

import okhttp3.Request
import java.io.IOException

sealed class NetworkException(
    val networkRequest: Request
) : IOException() {
    data class VpnException(
        val request: Request
    ) : NetworkException(request)

    data class ProxyException(
        val request: Request
    ) : NetworkException(request)

    data class NoService(
        val request: Request
    ) : NetworkException(request)
}
