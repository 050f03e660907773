/*
 * Opens a login attempt. It sets authentication message fields and records the start time, the
 * operation type and any typed username on the LoginModel. LoginStopHandler reads those same
 * fields. A fresh Login carrying the model's running failed-attempt count is then placed on the
 * visit.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.LoginModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Login
import com.torlelor.asset.quantum.core.model.visit.applicationdetails.ReferrerApp

class LoginStartHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    private val loginModel: LoginModel): EventHandler (
    eventName = "loginStart",
    data = data,
    options = options) {

    override fun handleState(visit: Visit, state: State) {
        message.category = "authentication"
        // Always overwrites triggeredBy. Only "manualAuth" yields "user"; any other type, or no
        // operation, yields "application".
        message.triggeredBy = when (operation?.operationType) {
            "manualAuth" -> { "user" }
            else -> "application"
        }

        // The username is kept on the model so a later stop event can report it. The entry type is
        // defaulted only when missing.
        if (operation?.userEntry?.text != null) {
            loginModel.username = operation?.userEntry?.text
            if (operation?.userEntry?.entryType == null) {
                operation?.userEntry?.entryType = "username"
            }
        }

        loginModel.loginStartTime = elapsedRealtime
        loginModel.loginOperation = operation?.operationType

        // Replaces any existing login on the visit, so fields from an earlier attempt are dropped.
        // Only the failed-attempt count carries over, through loginModel.
        var login = Login()
        login.failedAttempts = loginModel.loginFailedAttempts
        visit.login = login

        // The referrer app is attached only if applicationDetails already exists. A null
        // applicationDetails is never created here.
        if (ReferrerApp.shouldPopulate(data)) {
            visit.applicationDetails
                ?.also { it ->
                    it.referrerApp = ReferrerApp(data)
                }
        }
    }
}
