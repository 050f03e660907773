package com.velbelix.sportsnet.stream.vod

import com.velbelix.sportsnet.data.AuthState

/**
 * Locks stay on unless the user is logged in and either validating a pending state or authorized.
 */
fun AuthState.shouldShowVodLocks(): Boolean {
    return when (this) {
        is AuthState.LoggedIn -> when {
            isPending && !authorizeState.isValidating -> true
            !isPending && !isAuthorized && !isPreAuthorized -> true
            else -> false
        }
        else -> true
    }
}
