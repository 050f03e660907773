/*
 * Records the referrer link from the event data on the visit's application details, creating them
 * when they are absent.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.ApplicationDetails

class SetReferrerLinkHandler(data: Map<String, Any?>): EventHandler("setReferrerLink", data, null) {

    override fun handleState(visit: Visit, state: State) {
        // Do nothing
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        if (visit.applicationDetails == null) visit.applicationDetails = ApplicationDetails()
        // The first value wins, so an existing link is kept. A missing appRefLink leaves the link
        // null, so a later event can still set it.
        if (visit.applicationDetails?.referrerLink == null) visit.applicationDetails?.referrerLink = data["appRefLink"] as String?
    }

}
