/*
 * Reports app analytics to the Quantum library: session start, the outcome of each HTTP call made
 * with OkHttp, page views and device-integrity failures. reportInstanceId initialises Quantum with
 * the app identity and the given instance id, then starts a session. The other methods only build
 * a map of extras and pass it to Quantum.track, with an event name taken from the private
 * constants. No state is kept between calls.
 */
package com.velbelix.sportsnet.analytics

import android.content.Context
import com.torlelor.asset.quantum.Quantum
import com.torlelor.asset.quantum.core.model.settings.Settings
import com.velbelix.lib.common.SpectrumDeviceIntegrity
import com.velbelix.sportsnet.R
import okhttp3.Request
import okhttp3.Response

object QuantumAnalytics {

    private const val ROOTED_DEVICE = "generic_error_video"
    private const val API_SUCCESS = "All_Generic_API_Call_Success"
    private const val API_FAILURE = "All_Generic_API_Call_Failure"

    private const val PAGE_VIEW_SETTINGS = "RegionalSportsNetwork_pageView_settings"
    private const val PAGE_VIEW_SCHEDULE = "RegionalSportsNetwork_pageView_schedule"
    private const val PAGE_VIEW_LANDING_PAGE = "RegionalSportsNetwork_pageView_landingPage"
    private const val PAGE_VIEW_FEEDBACK = "RegionalSportsNetwork_pageView_provideFeedback"

    fun reportInstanceId(context: Context, instanceId: String) {
        // Quantum.init receives the app identity, with instanceId as deviceUuid. The session is
        // started only after that, using settings whose endpoint is read from a string resource.
        Quantum.init(context, mapOf(
            "appName" to "RegionalSportsNetwork",
            "appVersion" to "4.0.16",
            "appEnvName" to "prod",
            "customer" to "Charter",
            "domain" to "video",
            "deviceUuid" to instanceId,
            "requirementsVersion" to "1.214"
        ))

        val settings = Settings()
        val endpoint = context.resources.getString(R.string.quantum_venona_endpoint)
        settings.venonaEndPoint = endpoint
        Quantum.startSession(settings)
    }

    fun onAPICall(request: Request, response: Response) {
        // The map is mutable so the failure branch can add appApiResponseText, and its values mix
        // strings, an Int and a Boolean. Response time is the gap between OkHttp's send and
        // receive timestamps, narrowed to Int: sent at 1000 and received at 1250 gives 250. A URL
        // without a query sends an empty string instead of null.
        val extras = mutableMapOf(
            "appApiHost" to request.url().host(),
            "appApiHttpVerb" to request.method(),
            "appApiPath" to request.url().encodedPath(),
            "appApiQueryParameters" to (request.url().query() ?: ""),
            "appApiResponseCode" to response.code().toString(),
            "appApiResponseTimeMs" to (response.receivedResponseAtMillis() - response.sentRequestAtMillis()).toInt(),
            "opSuccess" to response.isSuccessful
        )
        if (response.isSuccessful) {
            Quantum.track(API_SUCCESS, extras)
        } else {
            extras["appApiResponseText"] = "error"
            // Failures pass a read-only copy made with toMap.
            Quantum.track(API_FAILURE, extras.toMap())
        }
    }

    // A request that threw before a response arrived is reported as a failed call
    fun onAPIException(request: Request) {
        // The request keys match onAPICall. Response code, time and success are fixed values
        // because there is no Response to read them from.
        val extras = mapOf(
            "appApiHost" to request.url().host(),
            "appApiHttpVerb" to request.method(),
            "appApiPath" to request.url().encodedPath(),
            "appApiQueryParameters" to (request.url().query() ?: ""),
            "appApiResponseCode" to "403",
            "appApiResponseTimeMs" to 0,
            "opSuccess" to false,
            "appApiResponseText" to "error"
        )
        Quantum.track(API_FAILURE, extras)
    }

    object PageView {
        /**
         * pageId and pageType default to null. All four public callers pass only a name and a
         * section, so both entries are sent as null, with currPageIsLazyLoad false.
         */
        private fun trackPageView(pageName: String, pageAppSection: String, pageId: String? = null, pageType: String? = null) {
            val extras = mapOf(
                "currPageIsLazyLoad" to false,
                "currPagePageType" to pageType,
                "currPageId" to pageId,
                "currPageAppSection" to pageAppSection
            )
            Quantum.track(pageName, extras)
        }

        fun pageViewSettings() {
            trackPageView(PAGE_VIEW_SETTINGS, "settings")
        }

        fun pageViewSchedule() {
            trackPageView(PAGE_VIEW_SCHEDULE, "schedule")
        }

        fun pageViewLandingPage() {
            trackPageView(PAGE_VIEW_LANDING_PAGE, "landingPage")
        }

        fun pageViewFeedback() {
            trackPageView(PAGE_VIEW_FEEDBACK, "provideFeedback")
        }
    }

    fun onRootedDevice() {
        var integrityCheck = SpectrumDeviceIntegrity().deviceRootedString()
        if (SpectrumDeviceIntegrity().isDeviceSignedWithTestKeys()) {
            // A build signed with test keys adds a marker to the rooted-device result. An empty
            // result becomes "test-keys", and a non-empty result X becomes "X|test-keys".
            integrityCheck = if (integrityCheck.isEmpty()) "test-keys" else "$integrityCheck|test-keys"
        }
        val extras = mapOf("passedJailbreakChecks" to integrityCheck)
        // The integrity result is nested as its own map under appErrorExtras, with appErrorType
        // fixed to deviceAvailability.
        val params = mapOf(
            "appErrorType" to "deviceAvailability",
            "appErrorExtras" to extras
        )
        Quantum.track(ROOTED_DEVICE, params)
    }
}
