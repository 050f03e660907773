/*
 * Sealed set of stream failures. isRelatedToUri is true only for the out-of-zip, service and
 * missing-VOD-id cases, and false for authorization, player and concurrency errors.
 */
package com.velbelix.sportsnet.data

import com.quaradex.camp.common.CampPlayerException

sealed class StreamException(message: String? = null) : Exception(message) {
    val isRelatedToUri
        get() = this is OutOfZipException ||
                this is ServiceException ||
                this is VodIdNotFoundException


    object NotAuthorizedException : StreamException()
    data class OutOfZipException(val zipCode: String) : StreamException()
    data class ServiceException(val requestUrl: String) : StreamException()
    data class PlayerException(val campPlayerException: CampPlayerException) : StreamException()
    /**
     * This is the only subtype that carries a message; the others pass null.
     */
    class ConcurrencyViolationException(message: String) : StreamException(message)
    object VodIdNotFoundException : StreamException()
}
