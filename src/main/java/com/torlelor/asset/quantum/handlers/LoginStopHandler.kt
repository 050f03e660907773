/*
 * Completes a login attempt. It updates the visit's login record from the LoginModel state that
 * LoginStartHandler recorded: duration, reported username and failed-attempt count. It then fills
 * the visit's account, operation type and technician from the event data. The username is cleared
 * from the model once reported, and the failed count grows on each failed stop.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.LoginModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.message.operation.UserEntry
import com.torlelor.asset.quantum.core.model.visit.Account
import com.torlelor.asset.quantum.core.model.visit.Technician

class LoginStopHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    private val loginModel: LoginModel): EventHandler (
    eventName = "loginStop",
    data = data,
    options = options) {

    override fun handleState(visit: Visit, state: State) {
        message.category = "authentication"
        message.triggeredBy = "application"

        // Everything in this block, including the failed-attempt increment and the username
        // clearing, is skipped when the visit has no login.
        visit.login?.let {
            it.loginCompletedTimestamp = timestamp

            if (loginModel.loginStartTime != null) {
                // With loginStartTime 2000 and elapsedRealtime 5200, loginDurationMs is 3200.
                it.loginDurationMs = (elapsedRealtime - loginModel.loginStartTime!!)
            }

            if (loginModel.username != null) {
                // If there is no operation, no userEntry is created, yet the username is still
                // cleared.
                if (operation?.userEntry == null) {
                    operation?.userEntry = UserEntry()
                }
                operation?.userEntry?.also { userEntry ->
                    userEntry.text = loginModel.username
                    userEntry.entryType = "username"
                }
                loginModel.username = null
            }

            // After two earlier failures, a third failed stop stores 3 on both the model and the
            // login.
            if (!operation?.success!!) {
                loginModel.loginFailedAttempts = loginModel.loginFailedAttempts + 1
                it.failedAttempts = loginModel.loginFailedAttempts
                it.oauthExpirationTimestamp = null
            }

            // Runs after the failure branch, so a loginCompletedTs in the data restores the
            // timestamp that the failure branch just cleared.
            if (data.containsKey("loginCompletedTs")) {
                it.oauthExpirationTimestamp = data.get("loginCompletedTs") as Long?
            }
            if (data.containsKey("loginAttemptId")) {
                it.authAttemptId = data.get("loginAttemptId") as String?
            }
        }

        var account = visit.account
        if (account == null) {
            account = Account()
        }

        // The containsKey keys can be cleared by an explicit null. The let-guarded keys below are
        // only ever set, never cleared. tvProvider accepts any type through toString.
        if (data.containsKey("accountOauthToken")) {
            account.oauthToken = data.get("accountOauthToken") as String?
        }
        if (data.containsKey("trustedAuthId")) {
            account.trustedAuthId = data.get("trustedAuthId") as String?
        }
        data["accountNumber"]?.let {
            account.accountNumber = it as String
        }
        data["accountGUID"]?.let {
            account.accountGUID = it as String
        }
        data["tvProvider"]?.let {
            account.tvProvider = it.toString()
        }
        visit.account = account

        // Replaces the stop event's operation type with the one recorded at login start.
        operation?.operationType = loginModel.loginOperation
        data["techId"]?.let {
            // A Technician is created only when a non-null techId is present.
            if (visit.technician == null) {
                visit.technician = Technician()
            }
            visit.technician?.techId = it as String?
        }
    }
}
