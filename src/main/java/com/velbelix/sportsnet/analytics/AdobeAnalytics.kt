/*
 * Sends app analytics events to the Adobe mobile SDK through MobileCore, either as actions with
 * trackAction or as screen states with trackState. Every reporter starts from the mutable context
 * map that AppState.getDefaultContextData builds, adds keys for its own event, and passes the map
 * to the SDK with an event or state name. The nested Auth, Onboarding, Schedule and Feedback
 * objects group reporters by feature and reuse the outer reportPageView and the private
 * reportAction. None of the reporters reads or writes shared state, so each call stands alone and
 * no call order is needed.
 */
package com.velbelix.sportsnet.analytics

import android.content.DialogInterface
import android.net.Uri
import com.adobe.marketing.mobile.MobileCore
import com.velbelix.lib.common.AppState
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.other.ExceptionViewType
import java.util.HashMap
import java.util.Locale

object AdobeAnalytics {

    //
    // Publics
    //
    var userMarketingId: String? = null

    fun reportAppState(appState: AppState) {
        // A cold start sends only the default context data, with no extra keys, under the action
        // name appColdStart.
        MobileCore.trackAction("appColdStart", appState.getDefaultContextData())
    }

    fun reportPageView(appState: AppState, pageName: String) {
        // The page name is lowercased with Locale.US so the result does not depend on the device
        // language. The same lowercased value is both the state name and the pageName key, so
        // "Schedule:All" is sent as "schedule:all".
        val contextData = appState.getDefaultContextData()
        contextData["event"] = "page view"
        contextData["pageName"] = pageName.lowercase(Locale.US)
        MobileCore.trackState(pageName.lowercase(Locale.US), contextData)
    }

    fun reportEnteredFromAppLink(appState: AppState, link: Uri) {
        val eventName = "enteredFromUniversalLink"
        val contextData = appState.getDefaultContextData(eventName)
        // The campaign code comes from the link's cid query parameter. When the link has no cid,
        // getQueryParameter returns null and no campaignCode key is added.
        val campaignCode = link.getQueryParameter("cid")
        campaignCode?.let { contextData["campaignCode"] = campaignCode }
        MobileCore.trackAction(eventName, contextData)
    }

    fun reportEnteredFromDeepLink(appState: AppState, link: Uri) {
        val contextData = appState.getDefaultContextData("enteredFromDeepLink")
        // The whole link, scheme and query included, is recorded as text.
        contextData["deepLinkUrl"] = link.toString()
        MobileCore.trackAction("enteredFromDeepLink", contextData)
    }

    fun reportEnteredFromNotification(appState: AppState, link: Uri?, title: String? = null, body: String? = null) {
        val contextData = appState.getDefaultContextData("enteredFromPushNotification")
        // Both extra keys are optional. pushClickAction is added only for a non-null link, and
        // notificationPayload only when the title has non-whitespace text, formatted as "title:
        // body".
        if (link != null) {
            contextData["pushClickAction"] = link.toString()
        }
        if (title.isNullOrBlank().not()) {
            contextData["notificationPayload"] = "$title: $body"
        }
        MobileCore.trackAction("enteredFromPushNotification", contextData)
    }

    fun reportRootedDevice(appState: AppState) {
        val contextData = appState.getDefaultContextData("errorEvent")
        contextData["event"] = "page view"
        contextData["errorDescription"] = "rooted device detected"
        contextData["pageName"] = "error: rooted device detected"
        // This is sent as a state rather than an action. The state name is errorEvent, while the
        // pageName key carries the readable error text.
        MobileCore.trackState("errorEvent", contextData)
    }

    fun reportIsMirroring(appState: AppState, isMirroring: Boolean) {
        // One method covers both directions: true sends startMirroring with isMirroring "yes", and
        // false sends endMirroring with "no".
        val eventName = if (isMirroring) "startMirroring" else "endMirroring"
        val contextData = appState.getDefaultContextData(eventName)
        contextData["isMirroring"] = if (isMirroring) "yes" else "no"
        MobileCore.trackAction(eventName, contextData)
    }

    fun reportVodPlaylistScroll(appState: AppState, playlistTitle: String) {
        val eventName = "vodPlaylistScroll"
        // The default data is built without an event name here, so the event name goes into the
        // action key instead.
        val contextData = appState.getDefaultContextData()
        contextData["action"] = eventName
        contextData["vodPlaylistName"] = playlistTitle
        MobileCore.trackAction(eventName, contextData)
    }

    fun reportVodSelected(appState: AppState, vodTitle: String, playlistTitle: String, horizontalPosition: Int, verticalPosition: Int) {
        val eventName = "vodAssetSelect"
        val contextData = appState.getDefaultContextData()
        contextData["action"] = eventName
        contextData["vodTitle"] = vodTitle
        contextData["vodPlaylistName"] = playlistTitle
        // Positions are sent as one-based strings, so a horizontal position of 0 and a vertical
        // position of 2 become "1" and "3".
        contextData["vodHPosition"] = (horizontalPosition + 1).toString()
        contextData["vodVPosition"] = (verticalPosition + 1).toString()
        MobileCore.trackAction(eventName, contextData)
    }

    fun reportSettingsClicked(appState: AppState, linkTitle: String) {
        val eventName = "settingsLinkTap"
        val contextData = appState.getDefaultContextData(eventName)
        // A linkTitle of "Privacy Policy" yields the siteTool value "settings link:privacy
        // policy".
        contextData["siteTool"] = "settings link:${linkTitle.lowercase(Locale.US)}"
        MobileCore.trackAction(eventName, contextData)
    }

    fun reportNetworkException(appState: AppState, exceptionViewType: ExceptionViewType) {
        // Types that aren't network exceptions return here without tracking anything.
        if (!exceptionViewType.isNetworkException) {
            return
        }

        val contextData = appState.getDefaultContextData()
        // Only the proxy and VPN cases send anything; any other network exception type falls to
        // else and nothing is tracked. Each case sends a state named by the pageName it has just
        // set, with action errorEvent.
        when (exceptionViewType) {
            ExceptionViewType.NETWORK_PROXY -> {
                contextData["event"] = "page view"
                contextData["action"] = "errorEvent"
                contextData["errorDescription"] = "proxy detected"
                contextData["pageName"] = "error: proxy detected"
                MobileCore.trackState(contextData["pageName"], contextData)
            }

            ExceptionViewType.NETWORK_VPN -> {
                contextData["event"] = "page view"
                contextData["action"] = "errorEvent"
                contextData["errorDescription"] = "vpn detected"
                contextData["pageName"] = "error: vpn detected"
                MobileCore.trackState(contextData["pageName"], contextData)
            }

            else -> Unit
        }
    }

    fun reportExceptionOutdated(appState: AppState, exceptionViewType: ExceptionViewType) {
        // Only OUTDATED is tracked; any other type returns without a call.
        if (exceptionViewType != ExceptionViewType.OUTDATED) {
            return
        }

        val contextData = appState.getDefaultContextData("forcedUpgradeAlert")
        contextData.put("event", "page view")
        contextData["pageName"] = "forced upgrade alert"
        MobileCore.trackState("forcedUpgradeAlert", contextData)
    }

    //
    // Privates
    //
    private fun reportAction(appState: AppState, action: String) {
        // The Onboarding reporters share this method. The action name is sent both as the tracked
        // action and as the action key of the context data.
        val contextData = appState.getDefaultContextData()
        contextData["action"] = action
        MobileCore.trackAction(action, contextData)
    }

    //
    // Nested
    //
    object Auth {
        fun reportLoginSelectProvider(appState: AppState, provider: ProviderJson) {
            val contextData = appState.getDefaultContextData()
            // The same comma-joined string is both the action key and the tracked action name. The
            // provider id is lowercased with Locale.US, so an id of "ABC" gives siteTool "login
            // attempt: abc".
            contextData["action"] = "siteToolUsed, mvpdSelect"
            contextData["siteTool"] = "login attempt: ${provider.id.lowercase(Locale.US)}"
            MobileCore.trackAction("siteToolUsed, mvpdSelect", contextData)
        }

        fun reportAuthNSuccess(appState: AppState) {
            val contextData = appState.getDefaultContextData("authnSuccess")
            MobileCore.trackAction("authnSuccess", contextData)
        }

        fun reportSignOut(appState: AppState, didConfirm: Boolean) {
            // didConfirm true gives logOutConfirm and false gives logOutCancel. The same name goes
            // to getDefaultContextData and to trackAction.
            val eventName = "logOut" + if (didConfirm) "Confirm" else "Cancel"
            val contextData = appState.getDefaultContextData(eventName)
            MobileCore.trackAction(eventName, contextData)
        }
    }

    object Onboarding {
        fun reportClickTermsOfUse(appState: AppState) {
            AdobeAnalytics.reportAction(appState, "onboardingTouClick")
        }

        fun reportClickPrivacyPolicy(appState: AppState) {
            AdobeAnalytics.reportAction(appState, "onboardingPrivacyClick")
        }

        fun reportClickLogin(appState: AppState, didSkip: Boolean) {
            // A skip and a login are told apart only by the action name; the context data is the
            // same for both.
            AdobeAnalytics.reportAction(appState, if (didSkip) "onboardingSkipLoginClick" else "onboardingLoginClick")
        }
    }

    object Schedule {
        fun reportScheduleFullView(appState: AppState) {
            // This goes through reportPageView, so the name is also written as the pageName key.
            // It is already lowercase, so lowercasing leaves it unchanged.
            AdobeAnalytics.reportPageView(appState, "schedule:all")
        }

        fun reportScheduleFeaturedView(appState: AppState) {
            AdobeAnalytics.reportPageView(appState, "schedule:featured")
        }

        fun reportScheduleFutureDateShown(appState: AppState) {
            val contextData = appState.getDefaultContextData("scheduleFutureDate")
            MobileCore.trackAction("scheduleFutureDate", contextData)
        }
    }

    object Feedback {
        fun reportFeedbackNegativeShown(appState: AppState) {
            // Both prompt reporters pass "page view" to getDefaultContextData and add no further
            // keys, so only the state name tells the two prompts apart.
            val contextData = appState.getDefaultContextData("page view")
            MobileCore.trackState("feedback form prompt", contextData)
        }

        fun reportFeedbackPositiveShown(appState: AppState) {
            val contextData = appState.getDefaultContextData("page view")
            MobileCore.trackState("app store review prompt", contextData)
        }

        fun reportFeedbackNegativeDialogClick(appState: AppState, which: Int) {
            // which is a DialogInterface button constant. Any value other than positive or
            // negative, such as BUTTON_NEUTRAL, counts as not now.
            val eventName = when (which) {
                DialogInterface.BUTTON_POSITIVE -> "leaveFeedbackYes"
                DialogInterface.BUTTON_NEGATIVE -> "leaveFeedbackNever"
                else -> "leaveFeedbackNotNow"
            }
            val contextData = appState.getDefaultContextData(eventName)
            MobileCore.trackAction(eventName, contextData)
        }

        fun reportFeedbackPositiveDialogClick(appState: AppState, which: Int) {
            val contextData = appState.getDefaultContextData()
            val eventName = when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // On a positive click a state is tracked first, from a HashMap copy. This
                    // keeps the action key "page view" written for that state out of contextData,
                    // which is later sent with appStorePromptYes.
                    val bundle = HashMap(contextData)
                    bundle["action"] = "page view"
                    MobileCore.trackState("app store review prompt", bundle)
                    "appStorePromptYes"
                }
                else -> {
                    "appStorePromptNotNow"
                }
            }
            // Both branches end here. The when expression yields the action name, which is tracked
            // with the default data left unchanged.
            MobileCore.trackAction(eventName, contextData)
        }

        fun reportFeedbackNegativeFinish(appState: AppState, didAbandon: Boolean) {
            // Abandoning and completing differ only in the action name; no other data is added.
            val eventName = if (didAbandon) "leaveFeedbackAbandon" else "leaveFeedbackComplete"
            val contextData = appState.getDefaultContextData(eventName)
            MobileCore.trackAction(eventName, contextData)
        }
    }
}
