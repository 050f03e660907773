/*
 * Tracks login attempts, and reset nulls the other three fields and sets the failure count back to
 * 0.
 */
package com.torlelor.asset.quantum.core.model

class LoginModel {
    var loginFailedAttempts = 0
    var loginStartTime: Long? = null
    var loginOperation: String? = null
    var username: String? = null

    fun reset() {
        this.loginFailedAttempts = 0
        this.loginStartTime = null
        this.username = null
        this.loginOperation = null
    }
}
