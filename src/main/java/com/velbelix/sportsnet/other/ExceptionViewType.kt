/*
 * Lists the exception screens the app can show, each tied to a string array resource and to flags
 * for how it is presented. asExceptionView reads that array into ExceptionViewData, and the
 * fromException overloads map stream, network and Adobe errors to an entry.
 */
package com.velbelix.sportsnet.other

import android.content.Context
import androidx.annotation.ArrayRes
import com.velbelix.lib.auth.adobe.AdobeIOException
import com.velbelix.lib.common.net.NetworkException
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.StreamException

/**
 * Every flag defaults to false, so each entry names only the flags that apply to it.
 */
enum class ExceptionViewType (
    @ArrayRes private val stringArrayId: Int,
    val isDialog: Boolean = false,
    val isStreamException: Boolean = false,
    val isNetworkException: Boolean = false,
    val hasCustomMessage: Boolean = false,
) {
    NETWORK_DISCONNECTED(R.array.exception_network_disconnected, isNetworkException = true),
    NETWORK_PROXY(R.array.exception_network_proxy, isNetworkException = true),
    NETWORK_VPN(R.array.exception_network_vpn, isNetworkException = true),
    ROOTED(R.array.exception_rooted),
    OUTDATED(R.array.exception_outdated),
    SERVICE_UNAVAILABLE(R.array.exception_service_unavailable, isDialog = true, isStreamException = true),
    /**
     * Uses the same strings as SERVICE_UNAVAILABLE but is not marked as a stream exception and is
     * flagged for a custom message. ExceptionDialog appends the API description only for this
     * type.
     */
    SERVICE_ADOBE(R.array.exception_service_unavailable, isDialog = true, hasCustomMessage = true),
    STREAM_OUT_OF_ZIP(R.array.exception_stream_zip, isDialog = true, isStreamException = true),
    STREAM_NOT_AUTHORIZED(R.array.exception_stream_authorize, isDialog = true, isStreamException = true),
    STREAM_CONCURRENCY(R.array.exception_stream_concurrency, isDialog = true, isStreamException = true),
    STREAM_NOT_FOUND(R.array.exception_stream_not_found, isDialog = true, isStreamException = true);

    /**
     * The array must hold at least one item, the title. Items 1 to 3 are optional, so a two-item
     * array gives a description and null button labels, and an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    fun asExceptionView(context: Context): ExceptionViewData {
        val stringArray = context.resources.getStringArray(stringArrayId)
        val title = stringArray[0]
        val description = stringArray.getOrNull(1)
        val positiveButton = stringArray.getOrNull(2)
        val neutralButton = stringArray.getOrNull(3)

        return ExceptionViewData(title, description, positiveButton, neutralButton)
    }

    companion object {
        /**
         * The when has no else branch, so it must cover every StreamException subtype. Both
         * ServiceException and PlayerException map to SERVICE_UNAVAILABLE.
         */
        fun fromException(e: StreamException): ExceptionViewType {
            return when (e) {
                is StreamException.OutOfZipException -> STREAM_OUT_OF_ZIP
                is StreamException.NotAuthorizedException -> STREAM_NOT_AUTHORIZED
                is StreamException.ConcurrencyViolationException -> STREAM_CONCURRENCY
                is StreamException.ServiceException -> SERVICE_UNAVAILABLE
                is StreamException.VodIdNotFoundException -> STREAM_NOT_FOUND
                is StreamException.PlayerException -> SERVICE_UNAVAILABLE
            }
        }

        /**
         * Only proxy and VPN failures have their own screens. Any other NetworkException is shown
         * as NETWORK_DISCONNECTED.
         */
        fun fromException(e: NetworkException): ExceptionViewType {
            return when (e) {
                is NetworkException.ProxyException -> NETWORK_PROXY
                is NetworkException.VpnException -> NETWORK_VPN
                else -> NETWORK_DISCONNECTED
            }
        }

        /**
         * Adobe errors that are not authorization, network or proxy failures fall back to
         * SERVICE_ADOBE, whose dialog adds the API description.
         */
        fun fromException(e: AdobeIOException): ExceptionViewType {
            return when (e) {
                is AdobeIOException.AuthorizeException -> STREAM_NOT_AUTHORIZED
                is AdobeIOException.NetworkException -> NETWORK_DISCONNECTED
                is AdobeIOException.ProxyException -> NETWORK_PROXY
                else -> SERVICE_ADOBE
            }
        }
    }
}
