/*
 * Builds a live-stream URL from the configured base URL with the token, household ID, Firebase
 * instance ID, a secure-transport flag and the ZIP code. It then calls the API and maps the
 * outcome to a SessionJson or a StreamException. Both failure paths carry requestUrl, not the
 * built URI, so query values such as the token stay out of the exception.
 */
package com.velbelix.sportsnet.network

import android.net.Uri
import com.google.firebase.iid.FirebaseInstanceId
import com.velbelix.sportsnet.data.SessionJson
import com.velbelix.sportsnet.data.StreamException
import com.velbelix.sportsnet.network.interfaces.LiveStreamApi

class LiveStreamRepository(
    private val liveStreamApi: LiveStreamApi,
    private val requestUrl: String
) {

    suspend fun validateZipGetLiveStream(
        authToken: String,
        householdId: String,
        zipCode: String
    ): SessionJson {
        val requestUri = Uri.parse(requestUrl).buildUpon()
            .appendQueryParameter("token", authToken)
            .appendQueryParameter("householdId", Uri.encode(householdId))
            .appendQueryParameter("vcid", FirebaseInstanceId.getInstance().id)
            .appendQueryParameter("secureTransport", "true")
            .appendQueryParameter("zipCode", zipCode)
            .build()
        val response = try {
            // Any failure of the call itself, such as a network error, is turned into
            // ServiceException before the response is inspected.
            liveStreamApi.getLiveStreamZip(requestUri.toString())
        } catch (e: Exception) {
            throw StreamException.ServiceException(requestUrl)
        }

        return try {
            when {
                response.isSuccessful && response.body() != null -> response.body()!!
                // Only 403 or 404 becomes OutOfZipException; for example, zipCode "12345" with a
                // 404 gives OutOfZipException("12345"). A success with a null body falls through
                // to ServiceException.
                response.code() == 403 || response.code() == 404 -> throw StreamException.OutOfZipException(
                    zipCode
                )
                else -> throw StreamException.ServiceException(requestUrl)
            }
        } catch (e: StreamException) {
            // Rethrown unchanged so the StreamExceptions built above are not rewrapped as
            // ServiceException by the generic catch below.
            throw e
        } catch (e: Exception) {
            throw StreamException.ServiceException(requestUrl)
        }
    }
}
