/*
 * Enumerates auth analytic states, with NONE as the empty case.
 */
package com.velbelix.sportsnet.data

enum class AuthAnalyticState {
    AUTH_Z,
    AUTH_Z_MANUAL,
    AUTH_Z_FAIL,
    AUTH_CANCEL,
    PRE_AUTH_Z,
    PRE_AUTH_Z_FAIL,
    RESET_FLOW,
    NONE
}
