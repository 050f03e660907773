/*
 * Starts a visit: handleState gives it a fresh visit id, records the prior visit's id through
 * storage, and fills each missing part of the visit from event data and the device provider,
 * leaving parts that already exist in place. Referrer and campaign are then rewritten from this
 * event every time. First-launch state is read and cleared in storage, and permission statuses are
 * added only for missing keys. The advertising id arrives asynchronously and is written into the
 * device object later.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.BuildConfig
import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.constants.network.NetworkStatus
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Analytics
import com.torlelor.asset.quantum.core.model.visit.ApplicationDetails
import com.torlelor.asset.quantum.core.model.visit.Connection
import com.torlelor.asset.quantum.core.model.visit.Device
import com.torlelor.asset.quantum.core.model.visit.Technician
import com.torlelor.asset.quantum.core.model.visit.applicationdetails.Campaign
import com.torlelor.asset.quantum.os.DeviceProvider
import com.torlelor.asset.quantum.os.IdProvider
import com.torlelor.asset.quantum.os.Logger
import com.torlelor.asset.quantum.os.Storage
import io.reactivex.schedulers.Schedulers

class StartSessionHandler(data: Map<String, Any?>,
                          options: Map<EventOptions, Any?>?,
                          private val idProvider: IdProvider,
                          private val androidDevice: DeviceProvider,
                          private val storage: Storage)
    : EventHandler("startSession", data, options) {

    companion object {
        private const val TAG = "StartSessionHandler"
    }

    override fun handleState(visit: Visit, state: State) {
        // Unlike handlers that only fill these when they are null, start session always overwrites
        // category and triggeredBy.
        message.category = "application"
        message.triggeredBy = "user"


        idProvider.generateVisitId().let { id ->
            Logger.d(TAG, "visitId: $id")
            visit.visitId = id
            visit.inFocus = true
            visit.visitStartTimestamp = timestamp
            // The stored previous id must be read before the put below replaces it with this
            // visit's id, or the visit would point at itself; when nothing is stored,
            // previousVisitId is left as it was.
            storage.getString("previousVisitId")
                    ?.let { visit.previousVisitId = it }

            storage.putString("previousVisitId", visit.visitId!!)
        }

        // The session id is generated once and kept across later visits, while the visit id above
        // is new on every start.
        if (visit.appSessionId == null) {
            visit.appSessionId = idProvider.generateSessionId()
        }

        // Only a visit without details gets full population; existing details keep their fields
        // apart from the referrer values.
        if (visit.applicationDetails == null) {
            populateApplicationDetails(visit)
        } else {
            visit.applicationDetails?.referrerLink = null
            visit.applicationDetails?.referrerLocation = null
        }

        if (visit.device == null) {
            populateDevice(visit)
        }

        if (visit.connection == null) {
            populateConnection(visit)
        }

        if (visit.analytics?.libraryInitTimeMs == null) {
            populateAnalytics(visit)
        }

        if (visit.technician == null) {
            populateTechnician(visit)
        }
        // Referrer and campaign come from this event alone: missing keys give null, so values from
        // an earlier start never carry over, and a campaign is built only when campaignId is
        // present.
        visit.applicationDetails?.let { applicationDetails ->
            applicationDetails.referrerLink = data["appRefLink"] as String?
            applicationDetails.referrerLocation = data["appRefLocation"] as String?
            if (data.containsKey("campaignId")) {
                applicationDetails.campaign = Campaign(data)
            } else {
                applicationDetails.campaign = null
            }
        }

        populateFistLaunch(visit)

        populatePermissionSettings(visit)
    }

    private fun populateApplicationDetails(visit: Visit) {
        val applicationDetails: ApplicationDetails =
                visit.applicationDetails ?: ApplicationDetails()

        var env: Map<String, Any?>? = null
        // A given appEnv wins over a top-level appEnvName; e.g. appEnv {appEnvName: a, region: b}
        // becomes {environmentName: a, region: b}, and a non-map appEnv leaves environment null.
        if (data.containsKey("appEnv")) {
            // the "appEnvName" key is reported as "environmentName"
            env = (data["appEnv"] as? Map<*, *>)?.mapKeys {
                val key = it.key as String
                if (key == "appEnvName") "environmentName" else key
            }
        } else if (data.containsKey("appEnvName")) {
            // A present appEnvName key holding a null or non-String value makes this cast throw.
            env = mapOf<String, Any?>("environmentName" to data["appEnvName"] as String)
        }
        applicationDetails.environment = env as Map<String, Any?>?

        applicationDetails.applicationName = data["appName"] as String?
        applicationDetails.applicationType = data["appType"] as String?
        applicationDetails.appVersion = data["appVersion"] as String?

        applicationDetails.drmEnabled = data["drmEnabled"] as Boolean?
        applicationDetails.venonaVersion = "1.6.0.1"
        applicationDetails.applicationName?.let { appName ->
            applicationDetails.venonaRequirementsVersion = BuildConfig.VENONA_REQ[appName]
                    ?: null
        }

        val bgTimeStamp = storage.getLong("backgroundedTimestamp")
        // Only a positive stored background timestamp is copied; zero or below leaves
        // appBackgroundedTimestamp untouched.
        if (bgTimeStamp > 0) {
            applicationDetails.appBackgroundedTimestamp = bgTimeStamp
        }

        visit.applicationDetails = applicationDetails

        visit.screenResolution = data["screenResolution"] as String?
    }

    private fun populateDevice(visit: Visit) {
        val device: Device = visit.device ?: Device()

        // uuid comes only from event data, while deviceType and, below, deviceFormFactor take data
        // first and fall back to the provider.
        device.uuid = data["deviceUuid"] as String?
        device.deviceType = data["deviceType"] as String?
                ?: androidDevice.type.value

        device.model = androidDevice.model
        device.operatingSystem = androidDevice.operatingSystem

        device.deviceFormFactor = data["deviceFormFactor"] as String?
                ?: androidDevice.formFactor.value

        device.manufacturer = androidDevice.manufacturer
        device.availableStorage = androidDevice.availableStorage

        val settings = mutableMapOf(
                "voiceover" to androidDevice.isVoiceOverEnabled.toString(),
                "largeText" to androidDevice.isLargeText.toString(),
                "highContrast" to androidDevice.isHighContrastEnabled.toString(),
                "zoom" to androidDevice.isZoomEnabled.toString(),
                "invertColors" to androidDevice.isInvertedColors.toString(),
                "greyscale" to androidDevice.isGrayScaleEnabled.toString(),
                "textSize" to androidDevice.textSize.toString(),
                "reduceMotion" to androidDevice.isReduceMotionEnabled.toString(),
                "talkBack" to androidDevice.isTalkBackEnabled.toString()
        )
        // A services entry, in the list's string form, is added only when the provider reports at
        // least one voice assist service.
        androidDevice.voiceAssistServices.let {
            if (it.isNotEmpty()) {
                settings["services"] = it.toString()
            }
        }
        device.settings = settings

        // The id is fetched on the io scheduler and written into this device object on the single
        // scheduler when it arrives, which can be after handleState returns; a failure is only
        // logged.
        androidDevice.advertisingId
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(
                        { id -> device.androidDeviceId = id },
                        { error -> Logger.e(TAG, "${error.message}", error) }
                )

        visit.device = device
    }

    private fun populateConnection(visit: Visit) {
        val connection: Connection = visit.connection ?: Connection()

        // Type, carrier and cell network type are null when absent from data; networkStatus falls
        // back to NetworkStatus.UNKNOWN.
        connection.connectionType = data["networkConnectType"] as String?

        connection.networkStatus = data["networkStatus"] as String?
                ?: NetworkStatus.UNKNOWN.value

        connection.networkCellCarrier = data["networkCellCarrier"] as String?
        connection.networkCellNetworkType = data["networkCellNetworkType"] as String?

        visit.connection = connection
    }

    private fun populateAnalytics(visit: Visit) {
        val analytics: Analytics = visit.analytics ?: Analytics()
        // Init time is elapsedRealtime minus initTime, e.g. 5200 - 5000 gives 200, and initTime
        // must be a Long; without it the analytics object is still attached but libraryInitTimeMs
        // is not set here.
        if (data["initTime"] != null) {
            analytics.libraryInitTimeMs = (elapsedRealtime - (data["initTime"] as Long)).toInt()
        }
        visit.analytics = analytics
    }

    private fun populateFistLaunch(visit: Visit) {
        // The flag defaults to true when nothing is stored and is written false on that first
        // read, so later starts with the same storage report false.
        var isFirstLaunch = storage.getBoolean("isFirstLaunchKey", true)
        if (isFirstLaunch) {
            storage.putBoolean("isFirstLaunchKey", false)
        }
        visit.firstLaunch = isFirstLaunch
    }

    private fun populateTechnician(visit: Visit) {
        // Called only when the visit has no technician, so an existing one is never replaced here.
        if (Technician.shouldPopulate(data)) {
            visit.technician = Technician(data)
        }
    }

    private fun populatePermissionSettings(visit: Visit) {
        // Each status is added only if its key is missing, so values already in permissionSettings
        // are kept.
        visit.permissionSettings.apply {
            if (!containsKey("locationStatus")) {
                put("locationStatus", androidDevice.locationStatus.value)
            }
            if (!containsKey("bleLocationStatus")) {
                put("bleLocationStatus", androidDevice.bluetoothLeStatus.value)
            }
            if (!containsKey("gpsLocationStatus")) {
                put("gpsLocationStatus", androidDevice.gpsLocationStatus.value)
            }
            if (!containsKey("networkLocationStatus")) {
                put("networkLocationStatus", androidDevice.networkLocationStatus.value)
            }
        }
    }
}
