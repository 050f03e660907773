/*
 * Handles a token refresh during a visit. It fills in message and operation defaults, then copies
 * the refresh's completion timestamp and attempt id from the event data onto the visit's existing
 * login record.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class InVisitOauthRefreshHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?): EventHandler (
    eventName = "inVisitOauthRefresh",
    data = data,
    options = options) {

    override fun handleState(visit: Visit, state: State) {
        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        if (message.category == null) {
            message.category = "authentication"
        }

        // Only defaults the type of an existing operation. A null operation stays null.
        operation?.let {
            if (it.operationType == null) {
                it.operationType = "refreshAuth"
            }
        }

        // With no login on the visit, both keys are ignored. Because containsKey is used, a key
        // present with a null value clears the field, while an absent key leaves it unchanged.
        visit.login?.let { login ->
            if (data.containsKey("loginCompletedTs")) {
                login.oauthExpirationTimestamp = data.get("loginCompletedTs") as Long?
            }
            if (data.containsKey("loginAttemptId")) {
                login.authAttemptId = data.get("loginAttemptId") as String?
            }
        }

        //do not call super()
    }
}
