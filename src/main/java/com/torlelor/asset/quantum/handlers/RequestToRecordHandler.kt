/*
 * Fills defaults on the outgoing message for a record request. category becomes contentDiscovery
 * and triggeredBy becomes user, but only where these are unset, so values supplied by the caller
 * are kept.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class RequestToRecordHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?
) : EventHandler("requestToRecord", data, options) {
    override fun handleState(visit: Visit, state: State) {
        if (message.category == null) {
            message.category = "contentDiscovery"
        }

        if (message.triggeredBy == null) {
            message.triggeredBy = "user"
        }
    }
}
