/*
 * Gives subclasses tryGet, which runs a Retrofit call and returns its body on a successful status,
 * possibly null. A non-successful status throws the supplied exception. Each exception type
 * matched below is logged under its own message, and every exception is rethrown unchanged.
 */
package com.velbelix.sportsnet.network

import com.velbelix.lib.common.net.NetworkException
import com.squareup.moshi.JsonDataException
import okhttp3.internal.http2.StreamResetException
import retrofit2.Response
import timber.log.Timber
import javax.net.ssl.SSLException

abstract class SpectrumRepository {
    /**
     * Creates a fresh plain Exception for each call, so callers only pass a message.
     */
    protected suspend fun <T> tryGet(call: suspend () -> Response<T>, customErrorMessage: String) =
        tryGet(call, Exception(customErrorMessage))


    protected suspend fun <T> tryGet(
        call: suspend () -> Response<T>,
        customException: Exception
    ): T? {
        return try {
            val response = call()
            if (response.isSuccessful) {
                response.body()
            } else {
                Timber.e("Network Error: Response was not successful")
                // Thrown inside the try, so it lands in the generic Exception catch at the end and
                // leaves unchanged after only the log line above.
                throw customException
            }
        } catch (e: NetworkException.NoService) {
            Timber.e(
                e,
                "Network Exception: No Internet Service Available"
            )
            throw e
        } catch (e: NetworkException.ProxyException) {
            Timber.e(
                e,
                "Network Exception: Proxy service detected and not allowed"
            )
            throw e
        } catch (e: JsonDataException) {
            Timber.e(
                e,
                "Network Exception: Could not parse JSON"
            )
            throw e
        } catch (e: SSLException) {
            Timber.e(e, "SSL Exception")
            throw e
        } catch (e: StreamResetException) {
            Timber.e(e, "StreamResetException")
            throw e
        } catch (e: Exception) {
            throw e

        }

    }


}
