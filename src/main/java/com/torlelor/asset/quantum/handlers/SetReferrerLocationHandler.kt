package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.ApplicationDetails

class SetReferrerLocationHandler(data: Map<String, Any?>): EventHandler("setReferrerLocation", data, null) {

    override fun handleState(visit: Visit, state: State) {
        // Do nothing
    }

    override fun afterEnterState(visit: Visit, state: State) {
        super.afterEnterState(visit, state)
        if (visit.applicationDetails == null) visit.applicationDetails = ApplicationDetails()
        // First value wins: an existing referrer location is kept, and ApplicationDetails is
        // created on demand.
        if (visit.applicationDetails?.referrerLocation == null) visit.applicationDetails?.referrerLocation = data["appRefLocation"] as String?
    }

}
