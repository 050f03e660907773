/*
 * Turns an incoming event name and its payload into a ready-to-run EventHandler by picking one
 * concrete handler class per name. The caller supplies the event's data map, an optional options
 * map and the shared Model. The chosen handler is built from the data, usually the options, and
 * only the part of the model or of the injected device, storage and network providers that it
 * takes. Playback, ad and buffering handlers all receive model.playback, login handlers
 * model.login, impression handlers model.impressions and navigation handlers model.flowModel. Any
 * unrecognized name falls through to DefaultHandler, so a handler is returned for every input.
 */
package com.torlelor.asset.quantum.core

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.handlers.AdBreakStartHandler
import com.torlelor.asset.quantum.handlers.AdBreakStopHandler
import com.torlelor.asset.quantum.handlers.AdStartHandler
import com.torlelor.asset.quantum.handlers.AdStopHandler
import com.torlelor.asset.quantum.handlers.ApiCallHandler
import com.torlelor.asset.quantum.handlers.ApplicationActivityHandler
import com.torlelor.asset.quantum.handlers.ApplicationCrashHandler
import com.torlelor.asset.quantum.handlers.ApplicationPerformanceHandler
import com.torlelor.asset.quantum.handlers.AssetDisplayedHandler
import com.torlelor.asset.quantum.handlers.AttemptRestartHandler
import com.torlelor.asset.quantum.handlers.BitrateHandler
import com.torlelor.asset.quantum.handlers.BufferingStartHandler
import com.torlelor.asset.quantum.handlers.BufferingStopHandler
import com.torlelor.asset.quantum.handlers.CheckAvailableChannelsHandler
import com.torlelor.asset.quantum.handlers.ConcurrencyChangeHandler
import com.torlelor.asset.quantum.handlers.ConnectionChangeHandler
import com.torlelor.asset.quantum.handlers.CustomEventHandler
import com.torlelor.asset.quantum.handlers.DeepLinkStartHandler
import com.torlelor.asset.quantum.handlers.DeepLinkStopHandler
import com.torlelor.asset.quantum.handlers.DefaultHandler
import com.torlelor.asset.quantum.handlers.DisplayChnageHandler
import com.torlelor.asset.quantum.handlers.ErrorHandler
import com.torlelor.asset.quantum.handlers.EventHandler
import com.torlelor.asset.quantum.handlers.ExternalAppStateChangeHandler
import com.torlelor.asset.quantum.handlers.FeatureStartHandler
import com.torlelor.asset.quantum.handlers.FeatureStopHandler
import com.torlelor.asset.quantum.handlers.ImpressionStartHandler
import com.torlelor.asset.quantum.handlers.ImpressionStopHandler
import com.torlelor.asset.quantum.handlers.InVisitOauthRefreshHandler
import com.torlelor.asset.quantum.handlers.LoginStartHandler
import com.torlelor.asset.quantum.handlers.LoginStopHandler
import com.torlelor.asset.quantum.handlers.LogoutHandler
import com.torlelor.asset.quantum.handlers.ModalCloseHandler
import com.torlelor.asset.quantum.handlers.ModalViewHandler
import com.torlelor.asset.quantum.handlers.PageViewHandler
import com.torlelor.asset.quantum.handlers.PinEntryHandler
import com.torlelor.asset.quantum.handlers.PlaybackExitBeforeStartHandler
import com.torlelor.asset.quantum.handlers.PlaybackFailureBeforeRetryHandler
import com.torlelor.asset.quantum.handlers.PlaybackFailureHandler
import com.torlelor.asset.quantum.handlers.PlaybackHeartbeatHandler
import com.torlelor.asset.quantum.handlers.PlaybackPauseHandler
import com.torlelor.asset.quantum.handlers.PlaybackSelectHandler
import com.torlelor.asset.quantum.handlers.PlaybackStartAfterRetryHandler
import com.torlelor.asset.quantum.handlers.PlaybackStartHandler
import com.torlelor.asset.quantum.handlers.PlaybackStopHandler
import com.torlelor.asset.quantum.handlers.PlaybackStreamUriAcquiredHandler
import com.torlelor.asset.quantum.handlers.PlaybackTrickPlayRateChangeHandler
import com.torlelor.asset.quantum.handlers.PlaybackTrickPlayStartHandler
import com.torlelor.asset.quantum.handlers.PlaybackTrickPlayStopHandler
import com.torlelor.asset.quantum.handlers.PlaybackUnpauseHandler
import com.torlelor.asset.quantum.handlers.PurchaseStartHandler
import com.torlelor.asset.quantum.handlers.PurchaseStopHandler
import com.torlelor.asset.quantum.handlers.RequestToCancelRecordingHandler
import com.torlelor.asset.quantum.handlers.RequestToDeleteRecordingHandler
import com.torlelor.asset.quantum.handlers.RequestToEditRecordingHandler
import com.torlelor.asset.quantum.handlers.RequestToRecordHandler
import com.torlelor.asset.quantum.handlers.SearchClosedHandler
import com.torlelor.asset.quantum.handlers.SearchedHandler
import com.torlelor.asset.quantum.handlers.SelectActionHandler
import com.torlelor.asset.quantum.handlers.SelectContentHandler
import com.torlelor.asset.quantum.handlers.SetApplicationNameHandler
import com.torlelor.asset.quantum.handlers.SetCappingHandler
import com.torlelor.asset.quantum.handlers.SetDeviceLocationHandler
import com.torlelor.asset.quantum.handlers.SetExperimentConfigurationsHandler
import com.torlelor.asset.quantum.handlers.SetMirroringHandler
import com.torlelor.asset.quantum.handlers.SetPermissionsHandler
import com.torlelor.asset.quantum.handlers.SetPictureInPictureHandler
import com.torlelor.asset.quantum.handlers.SetPlayerTestFieldsHandler
import com.torlelor.asset.quantum.handlers.SetReferrerLinkHandler
import com.torlelor.asset.quantum.handlers.SetReferrerLocationHandler
import com.torlelor.asset.quantum.handlers.SetSegmentInfoHandler
import com.torlelor.asset.quantum.handlers.SetTechnicianQuadIdHandler
import com.torlelor.asset.quantum.handlers.SetTrafficOriginIdHandler
import com.torlelor.asset.quantum.handlers.StartSessionHandler
import com.torlelor.asset.quantum.handlers.SwitchScreenHandler
import com.torlelor.asset.quantum.handlers.UserConfigSetHandler
import com.torlelor.asset.quantum.handlers.UserFeedbackHandler
import com.torlelor.asset.quantum.handlers.set.SetAutoAccessHandler
import com.torlelor.asset.quantum.handlers.set.SetBuyFlowPromotionHandler
import com.torlelor.asset.quantum.handlers.set.SetClientLocationHandler
import com.torlelor.asset.quantum.handlers.set.SetId3TagsHandler
import com.torlelor.asset.quantum.handlers.set.SetLocationStatusHandler
import com.torlelor.asset.quantum.handlers.set.SetMaxVideoDetailsHandler
import com.torlelor.asset.quantum.handlers.set.SetResolutionHandler
import com.torlelor.asset.quantum.handlers.set.SetSecondaryPlaybackIdHandler
import com.torlelor.asset.quantum.handlers.set.SetSplitScreenHandler
import com.torlelor.asset.quantum.os.DeviceProvider
import com.torlelor.asset.quantum.os.NetworkProvider
import com.torlelor.asset.quantum.os.Storage
import com.torlelor.asset.quantum.os.imp.IdProviderImp

/**
 * Holds the three platform providers, which are forwarded to the few handlers that take them; the
 * manager keeps no other state between calls.
 */
class EventHandlerManager(
    private val device: DeviceProvider,
    private val storage: Storage,
    private val network: NetworkProvider
) {
    /**
     * Builds a fresh handler on every call and caches nothing, so two calls with the same name
     * give two independent objects. The data map and options are passed through unchanged, and
     * options may be null; handlers built from data alone never see options. Model properties such
     * as login or playback are read at the moment of the call, so each handler is bound to
     * whatever object the model holds then.
     */
    fun createEventHandler(
        eventName: String,
        data: Map<String, Any?>,
        model: Model,
        options: Map<EventOptions, Any?>?
    ): EventHandler {
        // Matching is an exact, case-sensitive string comparison on the event name, and the first
        // matching branch wins; for example "PlaybackStart" matches nothing and goes to
        // DefaultHandler. Several keys differ from their handler class names, such as
        // "setPlaybackCapping" for SetCappingHandler, "setSegment" for SetSegmentInfoHandler and
        // "setPermissionSettings" for SetPermissionsHandler. Renaming a class therefore never
        // changes which string selects it; only the key string does.
        return when (eventName) {
            "modalView" -> {
                // modalView is the only event whose handler receives the whole model rather than
                // one property of it.
                ModalViewHandler(data, options, model)
            }
            "setTechnicianQuadId" -> {
                // Most set-prefixed events build their handler from data alone, with no options,
                // model or provider. The exceptions are setApplicationName, which also gets
                // options, and setMaxVideoDetails, which also gets model.playback.
                SetTechnicianQuadIdHandler(data)
            }
            "setSecondaryPlaybackId" -> {
                SetSecondaryPlaybackIdHandler(data)
            }
            "setPlaybackCapping" -> {
                SetCappingHandler(data)
            }
            "purchaseStop" -> {
                // Purchase start and stop, like most screen and request events, are built from
                // data and options only. No model property is passed, so nothing in this factory
                // links the two halves of a purchase.
                PurchaseStopHandler(data, options)
            }
            "customEvent" -> {
                CustomEventHandler(data, options)
            }
            "loginStart" -> {
                // loginStart, loginStop and logout are the only events given model.login.
                LoginStartHandler(data, options, model.login)
            }
            "loginStop" -> {
                LoginStopHandler(data, options, model.login)
            }
            "setPictureInPicture" -> {
                SetPictureInPictureHandler(data)
            }
            "modalClose" -> {
                ModalCloseHandler(data, options)
            }
            "setLocationStatus" -> {
                SetLocationStatusHandler(data)
            }
            "adStop" -> {
                // Every event whose name begins with playback, ad or buffering receives
                // model.playback, as do a few others further down.
                AdStopHandler(data, options, model.playback)
            }
            "playbackHeartbeat" -> {
                PlaybackHeartbeatHandler(data, options, model.playback)
            }
            "bufferingStop" -> {
                BufferingStopHandler(data, options, model.playback)
            }
            "purchaseStart" -> {
                PurchaseStartHandler(data, options)
            }
            "playbackExitBeforeStart" -> {
                // playbackExitBeforeStart, playbackStartAfterRetry and playbackFailureBeforeRetry
                // each have their own handler, though all of them read the same model.playback.
                PlaybackExitBeforeStartHandler(data, options, model.playback)
            }
            "playbackStartAfterRetry" -> {
                PlaybackStartAfterRetryHandler(data, options, model.playback)
            }
            "adStart" -> {
                AdStartHandler(data, options, model.playback)
            }
            "setBuyflowPromotionFields" -> {
                SetBuyFlowPromotionHandler(data)
            }
            "setResolution" -> {
                SetResolutionHandler(data)
            }
            "logout" -> {
                LogoutHandler(data, options, model.login)
            }
            "applicationActivity" -> {
                // applicationActivity is the only handler given both model.playback and storage;
                // startSession is the only other branch that passes storage.
                ApplicationActivityHandler(data, options, model.playback, storage)
            }
            "userFeedback" -> {
                UserFeedbackHandler(data, options)
            }
            "playbackPause" -> {
                PlaybackPauseHandler(data, options, model.playback)
            }
            "playbackStart" -> {
                PlaybackStartHandler(data, options, model.playback)
            }
            "checkAvailableChannels" -> {
                CheckAvailableChannelsHandler(data, options)
            }
            "requestToCancelRecording" -> {
                RequestToCancelRecordingHandler(data, options)
            }
            "apiCall" -> {
                ApiCallHandler(data, options)
            }
            "setApplicationName" -> {
                // setApplicationName is the one set-prefixed event whose handler also receives
                // options.
                SetApplicationNameHandler(data, options)
            }
            "adBreakStart" -> {
                AdBreakStartHandler(data, options, model.playback)
            }
            "adBreakStop" -> {
                AdBreakStopHandler(data, options, model.playback)
            }
            "setReferrerLocation" -> {
                SetReferrerLocationHandler(data)
            }
            "pinEntry" -> {
                PinEntryHandler(data, options)
            }
            "setSplitScreen" -> {
                SetSplitScreenHandler(data)
            }
            "featureStop" -> {
                // featureStop receives model.flowModel, while featureStart further down is built
                // from data and options alone.
                FeatureStopHandler(data, options, model.flowModel)
            }
            "playbackStreamUriAcquired" -> {
                PlaybackStreamUriAcquiredHandler(data, options, model.playback)
            }
            "searchClosed" -> {
                SearchClosedHandler(data, options)
            }
            "requestToDeleteRecording" -> {
                RequestToDeleteRecordingHandler(data, options)
            }
            "playbackTrickPlayStart" -> {
                PlaybackTrickPlayStartHandler(data, options, model.playback)
            }
            "impressionStop" -> {
                // impressionStart and impressionStop are the only handlers given
                // model.impressions.
                ImpressionStopHandler(data, options, model.impressions)
            }
            "inVisitOauthRefresh" -> {
                InVisitOauthRefreshHandler(data, options)
            }
            "applicationCrash" -> {
                ApplicationCrashHandler(data, options)
            }
            "applicationPerformance" -> {
                ApplicationPerformanceHandler(data, options)
            }
            "error" -> {
                ErrorHandler(data, options)
            }
            "setTrafficOriginId" -> {
                SetTrafficOriginIdHandler(data)
            }
            "playbackBitRateUpshift", "playbackBitRateDownshift" -> {
                // One handler class serves both bitrate directions. It receives eventName, so an
                // upshift and a downshift with identical data still reach it as different events.
                // Apart from DefaultHandler, it is the only handler given the raw name.
                BitrateHandler(eventName, data, options, model.playback)
            }
            "playbackFailure" -> {
                PlaybackFailureHandler(data, options, model.playback)
            }
            "setId3Tags" -> {
                SetId3TagsHandler(data)
            }
            "setDeviceLocation" -> {
                SetDeviceLocationHandler(data)
            }
            "connectionChange" -> {
                // connectionChange is the only event given the network provider.
                ConnectionChangeHandler(data, options,network)
            }
            "setReferrerLink" -> {
                SetReferrerLinkHandler(data)
            }
            "setMaxVideoDetails" -> {
                // This constructor takes the playback model first and the payload second, the
                // reverse of the order every other handler here uses. Keep that order when editing
                // this branch.
                SetMaxVideoDetailsHandler(model.playback,data)
            }
            "assetDisplayed" -> {
                AssetDisplayedHandler(data, options)
            }
            "setSegment" -> {
                SetSegmentInfoHandler(data)
            }
            "requestToRecord" -> {
                RequestToRecordHandler(data, options)
            }
            "impressionStart" -> {
                ImpressionStartHandler(data, options, model.impressions)
            }
            "setClientLocation" -> {
                SetClientLocationHandler(data)
            }
            "pageView" -> {
                PageViewHandler(data, options)
            }
            "searched" -> {
                SearchedHandler(data, options)
            }
            "playbackTrickPlayStop" -> {
                PlaybackTrickPlayStopHandler(data, options, model.playback)
            }
            "playbackUnpause" -> {
                PlaybackUnpauseHandler(data, options, model.playback)
            }
            "setAutoAccessEnabled" -> {
                SetAutoAccessHandler(data)
            }
            "userConfigSet" -> {
                UserConfigSetHandler(data, options)
            }
            "externalAppStateChange" -> {
                ExternalAppStateChangeHandler(data, options)
            }
            "deeplinkStop" -> {
                DeepLinkStopHandler(data, options)
            }
            "featureStart" -> {
                FeatureStartHandler(data, options)
            }
            "setExperimentConfigurations" -> {
                SetExperimentConfigurationsHandler(data)
            }
            "requestToEditRecording" -> {
                RequestToEditRecordingHandler(data, options)
            }
            "playbackSelect" -> {
                PlaybackSelectHandler(data, options, model.playback)
            }
            "switchScreen" -> {
                // switchScreen, selectAction, selectContent and featureStop are the four events
                // given model.flowModel.
                SwitchScreenHandler(data, options, model.flowModel)
            }
            "playbackFailureBeforeRetry" -> {
                PlaybackFailureBeforeRetryHandler(data, options, model.playback)
            }
            "bufferingStart" -> {
                BufferingStartHandler(data, options, model.playback)
            }
            "playbackStop" -> {
                PlaybackStopHandler(data, options, model.playback)
            }
            "setPlayerTestFields" -> {
                SetPlayerTestFieldsHandler(data)
            }
            "playbackTrickPlayRateChange" -> {
                PlaybackTrickPlayRateChangeHandler(data, options, model.playback)
            }
            "selectAction" -> {
                SelectActionHandler(data, options, model.flowModel)
            }
            "selectContent" -> {
                SelectContentHandler(data, options, model.flowModel)
            }
            "concurrencyChange" -> {
                ConcurrencyChangeHandler(data, options)
            }
            "startSession" -> {
                // Each startSession call constructs a new IdProviderImp, and this is the only
                // branch that uses the device provider. The storage passed here is the same
                // injected instance that applicationActivity receives.
                StartSessionHandler(data, options,IdProviderImp(),device, storage)
            }
            "setMirroring" -> {
                SetMirroringHandler(data)
            }
            "deeplinkStart" -> {
                DeepLinkStartHandler(data, options)
            }
            "displayChange" -> {
                DisplayChnageHandler(data, options)
            }
            "attemptRestart" -> {
                // attemptRestart receives model.playback even though its name has no playback
                // prefix.
                AttemptRestartHandler(data, options,model.playback)
            }
            "setPermissionSettings" -> {
                // Any name not matched by a branch, including a misspelling of one of these keys,
                // reaches DefaultHandler in the else branch below rather than failing.
                SetPermissionsHandler(data)
            }
            else -> DefaultHandler(eventName, data, options)
        }
    }
}
