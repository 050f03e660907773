/*
 * Reports each HTTP call's outcome to QuantumAnalytics from inside the OkHttp chain. Responses go
 * to onAPICall, TLS and stream-reset failures go to onAPIException, and any other exception is
 * only logged. Every exception is rethrown.
 */
package com.velbelix.sportsnet.other

import com.velbelix.sportsnet.analytics.QuantumAnalytics
import javax.net.ssl.SSLException
import javax.net.ssl.SSLProtocolException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.StreamResetException
import timber.log.Timber

class ResponseAnalyticsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        try {
            val response: Response = chain.proceed(request)
            // Any returned response counts here, whatever its status code.
            QuantumAnalytics.onAPICall(request, response)
            return response
        } catch (e: SSLProtocolException) {
            QuantumAnalytics.onAPIException(request)
            throw e
        } catch (e: SSLException) {
            QuantumAnalytics.onAPIException(request)
            throw e
        } catch (e: StreamResetException) {
            QuantumAnalytics.onAPIException(request)
            throw e
        } catch (e: Exception) {
            Timber.e(e, "API call failed: ${request.url()}")
            throw e
        }
    }
}
