/*
 * Names analytics events as string constants and sorts them into categories through getCategory.
 * That function matches an event's string value exactly and returns one of ten category names:
 * search, navigation, select, login, session, error, playback, custom, ad or api. The constants
 * hold no state, so getCategory is a pure lookup internal to the module. Any string it does not
 * list, including several constants declared here, yields "navigation".
 */
package com.torlelor.asset.quantum.constants

@Suppress("ClassName")
object Events {
    /**
     * Callers and getCategory work with the string values, not the constant names, and some values
     * are spelled differently from their names: PLAYBACK_BITRATE_DOWN_SHIFT holds
     * "playbackBitRateDownshift", so a hand-typed string can easily fail to match.
     */
    const val AD_BREAK_START = "adBreakStart"
    const val AD_BREAK_STOP = "adBreakStop"
    const val AD_START = "adStart"
    const val AD_STOP = "adStop"
    const val API_CALL = "apiCall"
    const val APPLICATION_ACTIVITY = "applicationActivity"
    const val PLAYBACK_EXIT_BEFORE_START = "playbackExitBeforeStart"
    const val ASSET_DISPLAYED = "assetDisplayed"
    const val BUFFERING_START = "bufferingStart"
    const val BUFFERING_STOP = "bufferingStop"
    const val PLAYBACK_FAILURE = "playbackFailure"
    const val PLAYBACK_FAILURE_BEFORE_RETRY = "playbackFailureBeforeRetry"
    const val PLAYBACK_HEARTBEAT = "playbackHeartbeat"
    const val MODAL_CLOSE = "modalClose"
    const val PAGE_VIEW = "pageView"
    const val PIN_ENTRY = "pinEntry"
    const val PLAYBACK_BITRATE_DOWN_SHIFT = "playbackBitRateDownshift"
    const val PLAYBACK_BITRATE_UP_SHIFT = "playbackBitRateUpshift"
    const val PLAYBACK_PAUSE = "playbackPause"
    const val PLAYBACK_SELECT = "playbackSelect"
    const val PLAYBACK_START = "playbackStart"
    const val PLAYBACK_STOP = "playbackStop"
    const val PLAYBACK_STREAM_URI_ACQUIRED = "playbackStreamUriAcquired"
    const val PLAYBACK_TRICK_PLAY_RATE_CHANGE = "playbackTrickPlayRateChange"
    const val PLAYBACK_TRICK_PLAY_START = "playbackTrickPlayStart"
    const val PLAYBACK_TRICK_PLAY_STOP = "playbackTrickPlayStop"
    const val PLAYBACK_UNPAUSE = "playbackUnpause"
    const val PURCHASE_START = "purchaseStart"
    const val PURCHASE_STOP = "purchaseStop"
    const val REQUEST_TO_CANCEL_RECORDING = "requestToCancelRecording"
    const val REQUEST_TO_DELETE_RECORDING = "requestToDeleteRecording"
    const val REQUEST_TO_EDIT_RECORDING = "requestToEditRecording"
    const val REQUEST_TO_RECORD = "requestToRecord"
    const val CHECK_AVAILABLE_CHANNELS = "checkAvailableChannels"
    const val LOGOUT = "logout"
    const val SEARCH_CLOSED = "searchClosed"
    const val SEARCHED = "searched"
    const val SELECT_ACTION = "selectAction"
    const val SELECT_CONTENT = "selectContent"
    /**
     * SET_FEATURE_STOP and FEATURE_STOP are distinct strings, and neither appears in getCategory,
     * so both are categorised as navigation.
     */
    const val SET_FEATURE_STOP = "setFeatureStop"
    const val START_SESSION = "startSession"
    const val USER_FEEDBACK = "userFeedback"
    const val USER_CONFIG_SET = "userConfigSet"
    const val CONCURRENCY_CHANGE = "concurrencyChange"
    const val ERROR = "error"
    const val CUSTOM_EVENT = "customEvent"
    const val ATTEMPT_RESTART = "attemptRestart"
    const val MODAL_VIEW = "modalView"
    const val PLAYBACK_START_AFTER_RETRY = "playbackStartAfterRetry"
    const val DEEPLINK_START = "deeplinkStart"
    const val DEEPLINK_STOP = "deeplinkStop"
    const val DISPLAY_CHANGE = "displayChange"
    const val LOGIN_START = "loginStart"
    const val LOGIN_STOP = "loginStop"
    const val PAGE_VIEW_CANCEL = "pageViewCancel"
    const val PAGE_VIEW_INIT = "pageViewInit"
    const val CONNECTION_CHANGE = "connectionChange"
    const val APPLICATION_CRASH = "applicationCrash"
    const val APPLICATION_PERFORMANCE = "applicationPerformance"
    const val PAGE_VIEW_PARTIALLY_RENDERED = "pageViewPartiallyRendered"
    const val PAGE_VIEW_COMPLETED = "pageViewCompleted"
    const val IMPRESSION_START = "impressionStart"
    const val IMPRESSION_STOP = "impressionStop"
    const val FEATURE_START = "featureStart"
    const val FEATURE_STOP = "featureStop"
    const val SWITCH_SCREEN = "switchScreen"
    const val SET_IN_FOCUS = "setInFocus"
    const val SET_MIRRORING = "setMirroring"
    const val SET_LINKED_DEVICE_ID = "setLinkedDeviceId"
    const val SET_PERMISSION_SETTINGS = "setPermissionSettings"
    const val IN_VISIT_OAUTH_REFRESH = "inVisitOauthRefresh"
    const val EXTERNAL_APP_STATE_CHANGE = "externalAppStateChange"
    const val SET_TECHNICIAN_QUAD_ID = "setTechnicianQuadId"
    /**
     * A single when compares strings with equals, so matching is case-sensitive: "bufferingStart"
     * gives "playback", but "BufferingStart" falls to the else branch and gives "navigation".
     * Unlisted constants such as PIN_ENTRY, PURCHASE_START, IMPRESSION_START or DEEPLINK_START
     * also land in that branch, so a new event needs its own branch to get any other category.
     */
    internal fun getCategory(event: String): String {
        return when (event) {
            SEARCHED,
            SEARCH_CLOSED -> "search"
            ASSET_DISPLAYED,
            PAGE_VIEW,
            USER_FEEDBACK,
            MODAL_VIEW,
            MODAL_CLOSE,
            APPLICATION_ACTIVITY,
            DISPLAY_CHANGE,
            SWITCH_SCREEN,
            EXTERNAL_APP_STATE_CHANGE -> "navigation"
            SELECT_CONTENT -> "select"
            LOGOUT,
            LOGIN_START,
            IN_VISIT_OAUTH_REFRESH,
            LOGIN_STOP -> "login"
            START_SESSION,
            APPLICATION_PERFORMANCE,
            CONNECTION_CHANGE,
            USER_CONFIG_SET -> "session"
            // The category returned here is the ERROR constant itself, so both error events report
            // "error"; changing that constant's value would change this category too.
            ERROR,
            APPLICATION_CRASH -> ERROR
            // Besides the playback-prefixed events, this branch also files CONCURRENCY_CHANGE,
            // ATTEMPT_RESTART and both buffering events under "playback".
            PLAYBACK_STOP,
            PLAYBACK_START,
            PLAYBACK_TRICK_PLAY_RATE_CHANGE,
            PLAYBACK_TRICK_PLAY_START,
            PLAYBACK_TRICK_PLAY_STOP,
            PLAYBACK_PAUSE,
            PLAYBACK_UNPAUSE,
            PLAYBACK_BITRATE_DOWN_SHIFT,
            PLAYBACK_BITRATE_UP_SHIFT,
            PLAYBACK_SELECT,
            PLAYBACK_STREAM_URI_ACQUIRED,
            PLAYBACK_START_AFTER_RETRY,
            ATTEMPT_RESTART,
            PLAYBACK_FAILURE_BEFORE_RETRY,
            PLAYBACK_EXIT_BEFORE_START,
            PLAYBACK_HEARTBEAT,
            PLAYBACK_FAILURE,
            CONCURRENCY_CHANGE,
            BUFFERING_STOP,
            BUFFERING_START -> "playback"
            // SELECT_ACTION shares the "select" category with SELECT_CONTENT even though they sit
            // in separate branches; the two "ad" branches below likewise split one category.
            SELECT_ACTION -> "select"
            CUSTOM_EVENT -> "custom"
            AD_BREAK_START,
            AD_BREAK_STOP -> "ad"
            API_CALL -> "api"
            AD_START,
            AD_STOP -> "ad"
            else -> "navigation"
        }
    }
}
