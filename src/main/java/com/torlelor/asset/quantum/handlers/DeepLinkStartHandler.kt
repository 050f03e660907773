/*
 * Handles a deep link start by filling unset message defaults and building a Referrer from the
 * event data. The Referrer's link, location and campaign are copied onto the visit's application
 * details, and the Referrer is then stored on the state.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.state.Referrer
import com.torlelor.asset.quantum.core.model.visit.applicationdetails.Campaign
import com.torlelor.asset.quantum.core.model.visit.applicationdetails.ReferrerApp

class DeepLinkStartHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?
) :
    EventHandler(
        eventName = "deeplinkStart",
        data = data,
        options = options
    ) {

    override fun handleState(visit: Visit, state: State) {
        if (message.category == null) message.category = "navigation"
        if (message.triggeredBy == null) message.triggeredBy = "user"

        val referrer = Referrer(data)
        // Each value is written only when the details have none yet, so an earlier value is kept;
        // nothing is written when applicationDetails is null.
        referrer.instanceLink?.let { link ->
            if (visit.applicationDetails?.referrerLink == null)
                visit.applicationDetails?.referrerLink = link
        }
        referrer.instanceLocation?.let { location ->
            if (visit.applicationDetails?.referrerLocation == null)
                visit.applicationDetails?.referrerLocation = location
        }
        referrer.instanceCampaignId?.let { campaignId ->
            if (visit.applicationDetails?.campaign == null)
                // A full Campaign is built from the data when shouldPopulate accepts it; otherwise
                // one is built from the campaign id alone.
                visit.applicationDetails?.campaign =
                    if (Campaign.shouldPopulate(data)) Campaign(data) else Campaign(
                        campaignId
                    )
        }

        state.referrer = referrer

        // Unlike the fields above, referrerApp is replaced whenever shouldPopulate accepts the
        // data.
        if (ReferrerApp.shouldPopulate(data)) visit.applicationDetails?.referrerApp = ReferrerApp(
            data
        )
    }
}
