/*
 * Merges user configuration from event data into the visit, covering account, connection,
 * application name, linked device guide type, video zone, promotion and technician id. Account and
 * connection are merged field by field, keeping stored values where the event has none, while
 * video zone and promotion are replaced whole. Message category and triggeredBy default to
 * application only when not already set.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Account
import com.torlelor.asset.quantum.core.model.visit.ApplicationDetails
import com.torlelor.asset.quantum.core.model.visit.Connection
import com.torlelor.asset.quantum.core.model.visit.Promotion
import com.torlelor.asset.quantum.core.model.visit.Technician
import com.torlelor.asset.quantum.core.model.visit.VideoZone
import com.torlelor.asset.quantum.core.model.visit.device.LinkedDevice

class UserConfigSetHandler(
        data: Map<String, Any?>,
        options: Map<EventOptions, Any?>?
) : EventHandler("userConfigSet", data, options) {

    override fun handleState(visit: Visit, state: State) {

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }
        if (message.category == null) {
            message.category = "application"
        }
        // The account is created first so the merge below always has a target.
        if (visit.account == null) {
            visit.account = Account()
        }

        // Each non-null field of the parsed account overwrites the stored one, and null fields
        // keep the existing value, so a partial config does not erase earlier account data.
        val account = Account(data)
        visit.account?.let {
            account.accountFeatures?.let { accountFeatures ->
                it.accountFeatures = accountFeatures
            }
            account.details?.let { details ->
                it.details = details
            }
            account.timeZone?.let { timeZone ->
                it.timeZone = timeZone
            }
            account.entitlements?.let { entitlements ->
                it.entitlements = entitlements
            }
            account.configurationFactors?.let { configurationFactors ->
                it.configurationFactors = configurationFactors
            }
            account.accountNumber?.let { accountNumber ->
                it.accountNumber = accountNumber
            }
            account.accountGUID?.let { accountGUID ->
                it.accountGUID = accountGUID
            }
            account.tvProvider?.let { tvProvider ->
                it.tvProvider = tvProvider
            }
        }

        // A first connection is stored whole; later ones only update networkStatus and
        // deviceLocation, and only when those are non-null.
        if (Connection.shouldPopulate(data)) {
            val connection = Connection(data)
            if (visit.connection == null) {
                visit.connection = connection
            } else {
                connection.networkStatus?.let {
                    visit.connection?.networkStatus = it
                }
                connection.deviceLocation?.let {
                    visit.connection?.deviceLocation = it
                }
            }
        }

        if (data.containsKey("appName")) {
            if (visit.applicationDetails == null) {
                visit.applicationDetails = ApplicationDetails()
            }
            // A present appName key holding a null value makes this cast throw; the same holds for
            // deviceGuideType below.
            visit.applicationDetails?.applicationName = data["appName"] as String
        }

        if (data.containsKey("deviceGuideType")) {
            // The guide type is kept only if the visit already has a device.
            val linkedDevice: LinkedDevice = visit.device?.linkedDevice ?: LinkedDevice()
            linkedDevice.guideType = data["deviceGuideType"] as String
            visit.device?.linkedDevice = linkedDevice
        }

        if (data.containsKey("videoZoneDivision") || data.containsKey("videoZoneLineup")) {
            // Either key replaces the whole video zone: the missing one becomes null, and the
            // first field is always null here.
            visit.videoZone = VideoZone(
                    null,
                    data["videoZoneDivision"] as String?,
                    data["videoZoneLineup"] as String?
            )
        }

        if (Promotion.shouldPopulate(data)) {
            visit.promotion = Promotion(data)
        }

        if (Technician.shouldPopulate(data)) {
            val technician = Technician(data)
            // An existing technician keeps its other fields and only takes techId, which is copied
            // even when null.
            if (visit.technician == null) {
                visit.technician = technician
            } else {
                visit.technician?.techId = technician.techId
            }
        }
    }
}
