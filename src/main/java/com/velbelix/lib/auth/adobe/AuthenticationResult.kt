/*
 * Closed set of authentication outcomes: success, failure, or a request carrying providers to
 * show.
 */
package com.velbelix.lib.auth.adobe

import com.velbelix.sportsnet.data.ProviderJson

sealed class AuthenticationResult {
    data class RequestShowProviders(val providers: List<ProviderJson>) : AuthenticationResult()
    object Success : AuthenticationResult()
    object Failure : AuthenticationResult()
}
