/*
 * Declares a single stateless object that holds only compile-time string constants, grouped by a
 * shared name prefix such as MESSAGE_, DEVICE_, CONTENT_, PLAYBACK_ or CURRENT_PAGE_. Each `const
 * val` is copied by the compiler into every place that refers to it, so callers never read this
 * object at run time. A change to a value takes effect only in code compiled after the change. The
 * string literal, not the Kotlin name, is the key that ends up in any data built with these
 * constants. The literal often differs from the name's wording, prefix or unit.
 */
package com.torlelor.asset.quantum.constants

/**
 * Turns off the unused-declaration inspection for the whole object. Many keys may have no
 * reference in a given build. The annotation has no effect at run time.
 */
@Suppress("unused")
object UnifiedKeys {
    /**
     * The MESSAGE_ group starts here. The name and its literal are tied only by this declaration.
     * Renaming a constant changes source code alone, while editing a literal changes the key
     * produced at every use site. The two can drift apart, as they do here: MESSAGE_NAME yields
     * "eventType".
     */
    const val MESSAGE_NAME = "eventType"
    const val MESSAGE_CATEGORY = "msgCategory"
    const val MESSAGE_CONTEXT = "msgContext"
    const val MESSAGE_TRIGGER_USING = "msgTriggeredUsing"
    const val MESSAGE_TRIGGERED_BY = "msgTriggeredBy"
    /**
     * Unlike the four keys above, this literal has no "msg" prefix. Code that filters keys by
     * their leading text would not group it with them.
     */
    const val MESSAGE_EVENT_CASE_ID = "eventCaseId"

    /**
     * The MESSAGE_FEATURE_ group uses the "msgFeature" prefix on every key except
     * MESSAGE_FEATURE_ACCOUNT_NUMBER, whose literal starts with "feature" instead.
     */
    const val MESSAGE_FEATURE_TYPE = "msgFeatureType"
    const val MESSAGE_FEATURE_NAME = "msgFeatureName"
    const val MESSAGE_FEATURE_TRANSACTION_ID = "msgFeatureTransactionId"
    const val MESSAGE_FEATURE_STEP_NAME = "msgFeatureStepName"
    /**
     * The literal shortens the name: "Curr" and "Nbr" appear in the string where the name spells
     * out CURRENT and NUMBER. Matching must use the literal exactly.
     */
    const val MESSAGE_FEATURE_CURRENT_STEP = "msgFeatureCurrStep"
    const val MESSAGE_FEATURE_NUMBER_OF_STEPS = "msgFeatureNbrOfSteps"
    const val MESSAGE_FEATURE_ACCOUNT_NUMBER = "featureAccountNumber"

    /**
     * This is the only CAMPAIGN_ key. IMPRESSION_CAMPAIGN_ID and REFERRER_INSTANCE_CAMPAIGN_ID
     * further down use different literals, so the three never collide.
     */
    const val CAMPAIGN_CAMPAIGN_ID = "campaignId"

    const val REQUIREMENTS_VERSION = "requirementsVersion"

    /**
     * The DEVICE_ group. Most literals begin with "device", so sorting or filtering by that prefix
     * keeps them together.
     */
    const val DEVICE_UUID = "deviceUuid"
    const val DEVICE_TYPE = "deviceType"
    const val DEVICE_MODEL = "deviceModel"
    const val DEVICE_OPERATING_SYSTEM = "deviceOperatingSystem"
    const val DEVICE_LINKED_DEVICE_ID = "deviceLinkedId"
    const val DEVICE_LINKED_DEVICE_GUIDE_TYPE = "deviceGuideType"
    const val DEVICE_FORM_FACTOR = "deviceFormFactor"
    const val DEVICE_PLAYER_DETAILS = "devicePlayerDetails"

    /**
     * The CONNECTION_ literals mix "network" and "connection" prefixes. For example,
     * CONNECTION_TYPE yields "networkConnectType", not a "connection…" string.
     */
    const val CONNECTION_NETWORK_STATUS = "networkStatus"
    const val CONNECTION_NETWORK_CELL_CARRIER = "networkCellCarrier"
    const val CONNECTION_NETWORK_CELL_NETWORK_TYPE = "networkCellNetworkType"
    const val CONNECTION_DEVICE_LOCATION = "connectionDeviceLocation"
    const val CONNECTION_TYPE = "networkConnectType"

    /**
     * Two keys hold coordinates. Their literals carry a "client" prefix that the LOCATION_ names
     * do not repeat.
     */
    const val LOCATION_CLIENT_LATITUDE = "clientLatitude"
    const val LOCATION_CLIENT_LONGITUDE = "clientLongitude"

    /**
     * The CONTENT_ group uses heavily shortened literals such as "ctnt" and "Strm". Lookups are
     * exact and case-sensitive, so a key written out by hand must copy the literal letter for
     * letter.
     */
    const val CONTENT_CLASS = "ctntContentClass"
    const val CONTENT_STREAM_FORMAT = "ctntStrmingFormat"
    const val CONTENT_STREAM_CONTENT_URI = "ctntStrmCtntUri"
    const val CONTENT_STREAM_DRM_TYPE = "ctntStrmDrmType"
    const val CONTENT_STREAM_PRICE = "ctntStrmPrice"
    const val CONTENT_FORMAT = "ctntContentFormat"
    const val CONTENT_PURCHASE_ID = "ctntPurchaseId"
    const val CONTENT_STREAM_PURCHASE_TYPE = "ctntStrmPurchaseType"
    /**
     * The recording start and stop keys end in "Ts", like CONTENT_STREAM_START_TIMESTAMP and
     * END_TIMESTAMP further down. Only the literal shows this suffix; the names spell out TIME or
     * TIMESTAMP.
     */
    const val CONTENT_STREAM_RECORDING_START_TIME = "ctntStrmRecStartTs"
    const val CONTENT_STREAM_RECORDING_STOP_TIME = "ctntStrmRecStopTs"
    const val CONTENT_RENTAL_EXPIRATION_DATE = "ctntRntlExpDate"
    /**
     * Here the unit appears in both places: the name ends in HOURS and the literal ends in
     * "DurHours".
     */
    const val CONTENT_RENTAL_DURATION_HOURS = "ctntRntlDurHours"
    const val CONTENT_STREAM_CLOSED_CAPTION_CAPABLE = "ctntStrmCCCapable"
    const val CONTENT_STREAM_SAP_CAPABLE = "ctntStrmSapCapable"
    const val CONTENT_STREAM_PROGRAMER_CALL_SIGN = "ctntStrmPgmrCallSign"
    const val CONTENT_PROGRAMMER_LINEAR_CHANNEL_NUMBER = "ctntPgmrLinearChnlNumber"
    const val CONTENT_STREAM_PROGRAMER_FAVORITED = "ctntStrmPgmrFavorited"
    const val CONTENT_STREAM_PARENTALLY_BLOQUED = "ctntStrmParntllyBlocked"
    const val CONTENT_STREAM_SCRUBBING_CAPABILITY = "ctntStrmScrubbingCapability"
    /**
     * The name gives no unit, but the literal ends in "PosSec". The unit is visible only in the
     * string.
     */
    const val CONTENT_STREAM_BOOKMARK_POSITION = "ctntStrmBkmrkPosSec"
    const val CONTENT_STREAM_START_TIMESTAMP = "ctntStrmStartTs"
    const val CONTENT_STREAM_END_TIMESTAMP = "ctntStrmEndTs"
    const val CONTENT_STREAM_PLAYBACK_TYPE = "ctntStrmPlbkType"
    const val CONTENT_STREAM_PLAYBACK_ID = "ctntStrmPlbkId"
    /**
     * From here to CONTENT_STREAM_STREAMABLE_LOCATIONS, most literals drop the "ctntStrm" prefix
     * used above, apart from "ctntStrmEntitled". Grouping by string prefix therefore splits this
     * block from the rest of CONTENT_STREAM_.
     */
    const val CONTENT_STREAM_SECONDARY_PLAYBACK_ID = "secondaryPlaybackId"
    const val CONTENT_STREAM_NIELSEN_METRICS = "nielsenMetrics"
    const val CONTENT_STREAM_START_OVER_CAPABLE = "startOverCapable"
    const val CONTENT_STREAM_ID3_TAGS = "id3Tags"
    const val CONTENT_STREAM_SOURCE_MARKET = "sourceMarket"
    const val CONTENT_STREAM_ENTITLED = "ctntStrmEntitled"
    const val CONTENT_STREAM_CDVR_TYPE = "cdvrType"
    const val CONTENT_STREAM_STREAMABLE_LOCATIONS = "streamableLocations"
    /**
     * The CONTENT_IDENTIFIER_ keys mostly start with "ctntId". The exception is
     * CONTENT_IDENTIFIER_TMS_SERIES_ID, whose literal is a plain "tmsSeriesId".
     */
    const val CONTENT_IDENTIFIER_QUERY_ID = "ctntIdQueryId"
    const val CONTENT_IDENTIFIER_PROVIDER_ASSET_ID = "ctntIdProviderAssetId"
    const val CONTENT_IDENTIFIER_DVR_RECORDING_ID = "ctntIdDvrRecordingId"
    const val CONTENT_IDENTIFIER_PLATFORM_SERIES_ID = "ctntIdPlatformSeriesId"
    const val CONTENT_IDENTIFIER_TMS_GUIDE_ID = "ctntIdTmsGuideId"
    /**
     * This constant has the same string as VIEW_CONTENT_IDENTIFIER_TMS_SERIES_ID further down. Any
     * map keyed by these literals keeps a single entry for both. A second put under either name
     * replaces the value from the first.
     */
    const val CONTENT_IDENTIFIER_TMS_SERIES_ID = "tmsSeriesId"
    const val CONTENT_IDENTIFIER_TMS_SERIES_CONNECTIOR_ID = "ctntIdTmsSeriesConnectorId"
    const val CONTENT_IDENTIFIER_TMS_PROGRAM_ID = "ctntIdTmsProgramId"

    /**
     * The VIEW_CONTENT_ keys mirror the CONTENT_IDENTIFIER_ names but mostly use unprefixed
     * literals. Only the query id keeps a "view" prefix, giving "viewIdQueryId".
     */
    const val VIEW_CONTENT_IDENTIFIER_QUERY_ID = "viewIdQueryId"
    const val VIEW_CONTENT_IDENTIFIER_PROVIDER_ASSET_ID = "providerAssetId"
    const val VIEW_CONTENT_IDENTIFIER_DVR_RECORDING_ID = "dvrRecordingId"
    const val VIEW_CONTENT_IDENTIFIER_TMS_GUIDE_ID = "tmsGuideId"
    const val VIEW_CONTENT_IDENTIFIER_TMS_SERIES_ID = "tmsSeriesId"
    const val VIEW_CONTENT_IDENTIFIER_TMS_SERIES_CONNECTOR_ID = "tmsSeriesConnectorId"
    const val VIEW_CONTENT_IDENTIFIER_TMS_PROGRAM_ID = "tmsProgramId"
    /**
     * Its literal "streamStartTimestamp" differs from CONTENT_STREAM_START_TIMESTAMP's
     * "ctntStrmStartTs". The two are separate keys, not aliases.
     */
    const val VIEW_CONTENT_STREAM_START_TIMESTAMP = "streamStartTimestamp"

    /**
     * The CONTENT_DETAILS_ keys share the "ctntDetails" prefix. Runtime and ActualRuntime are two
     * distinct strings, so each can hold its own value.
     */
    const val CONTENT_DETAILS_TITLE = "ctntDetailsTitle"
    const val CONTENT_DETAILS_DESCRIPTION = "ctntDetailsDescription"
    const val CONTENT_DETAILS_RUNTIME = "ctntDetailsRuntime"
    const val CONTENT_DETAILS_ACTUAL_RUNTIME = "ctntDetailsActualRuntime"
    const val CONTENT_DETAILS_EXPIRATION_DATE = "ctntDetailsExpirationDate"

    /**
     * The literal "pmtAmount" carries no currency. The USD unit exists only in the constant's
     * name, so it is absent from any data keyed by this string.
     */
    const val PAYMENT_AMOUNT_USD = "pmtAmount"
    const val PAYMENT_METHOD = "pmtMethod"
    const val PAYMENT_DATE = "pmtDate"
    const val PAYMENT_DUE_DATE = "pmtDueDate"
    const val PAYMENT_STATEMENT_AGE = "statementDate"

    /**
     * The PROMOTION_ group. PROMOTION_OFFER_ID yields "offerId", which has no "promo" prefix. It
     * is also separate from BUY_FLOW_REQUESTED_OFFER_ID further down.
     */
    const val PROMOTION_PROMO_ID = "promoId"
    const val PROMOTION_PROMO_TYPE = "promoType"
    const val PROMOTION_START_DATE = "promoStartDate"
    const val PROMOTION_END_DATE = "promoEndDate"
    const val PROMOTION_OFFER_ID = "offerId"

    /**
     * The ERROR_ keys mostly start with "app". The two crash keys below have no such prefix, and
     * ERROR_CRASH_THREAD_ID ends in an uppercase "ID".
     */
    const val ERROR_TYPE = "appErrorType"
    const val ERROR_CODE = "appErrorCode"
    const val ERROR_MESSAGE = "appErrorMessage"
    const val ERROR_CLIENT_CODE = "appClientErrorCode"
    const val ERROR_EXTRAS = "appErrorExtras"
    const val ERROR_CRASH_REASON = "crashReason"
    const val ERROR_CRASH_THREAD_ID = "crashThreadID"

    /**
     * These keys have "code" prefixes only on the first two literals. SOURCE_CODE_LINE_NUMBER
     * yields a bare "lineNumber".
     */
    const val SOURCE_CODE_FILE_NAME = "codeFileName"
    const val SOURCE_CODE_FUNCTION_NAME = "codeFnName"
    const val SOURCE_CODE_LINE_NUMBER = "lineNumber"

    /**
     * The API_ group. Most literals start with "appApi", but clientServiceResult, the two
     * "gqlOperation" keys, apiArchitecture and apiReportedHeaders do not share that prefix.
     */
    const val API_HOST = "appApiHost"
    const val API_PATH = "appApiPath"
    const val API_QUERY_PARAMETERS = "appApiQueryParameters"
    const val API_HTTP_VERB = "appApiHttpVerb"
    /**
     * The literal ends in "Ms". The name API_RESPONSE_TIME gives no unit, so only the string shows
     * it.
     */
    const val API_RESPONSE_TIME = "appApiResponseTimeMs"
    const val API_RESPONSE_SIZE = "appApiResponseSize"
    const val API_RESPONSE_CODE = "appApiResponseCode"
    const val API_RESPONSE_TEXT = "appApiResponseText"
    const val API_TRACE_ID = "appApiTraceId"
    const val API_RETRY = "appApiRetry"
    /**
     * The retry keys are separate strings: "appApiRetry", "appApiRetryCnt", "appApiMaxRetryCnt"
     * and "appApiWillRetry". Each maps to its own entry rather than sharing one.
     */
    const val API_RETRY_COUNT = "appApiRetryCnt"
    const val API_MAX_RETRY_COUNT = "appApiMaxRetryCnt"
    const val API_WILL_RETRY = "appApiWillRetry"
    const val API_DATA_CENTER = "appApiDataCenter"
    const val API_CLIENT_SERVICE_RESULT = "clientServiceResult"
    const val API_GQL_OPERATION_NAME = "gqlOperationName"
    const val API_GQL_OPERATION_TYPE = "gqlOperationType"
    const val API_ARCHITECTURE = "apiArchitecture"
    const val API_CACHED = "appApiCached"
    const val API_REPORTED_HEADERS = "apiReportedHeaders"

    /**
     * The REFERRER_ group. Several literals start with "referrerApp", while
     * REFERRER_APP_IDENTIFIER, REFERRER_LINK and REFERRER_LOCATION use "app…" strings instead.
     */
    const val REFERRER_APP_NAME = "referrerAppName"
    const val REFERRER_APP_TYPE = "referrerAppType"
    const val REFERRER_APP_IDENTIFIER = "appIdentifer"
    const val REFERRER_APP_IS_ACTIVE = "referrerAppIsActive"
    const val REFERRER_APP_VISIT_ID = "referrerAppVisitId"
    const val REFERRER_LINK = "appRefLink"
    const val REFERRER_LOCATION = "appRefLocation"
    /**
     * These three literals start with an uppercase "I", unlike every other key in the object.
     * Case-sensitive comparisons treat "InstanceLink" and "instanceLink" as different keys.
     */
    const val REFERRER_INSTANCE_LINK = "InstanceLink"
    const val REFERRER_INSTANCE_LOCATION = "InstanceLocation"
    const val REFERRER_INSTANCE_CAMPAIGN_ID = "InstanceCampaignId"

    /**
     * The SEARCH_ group. SEARCH_NUMBER_OF_SEARCH_RESULTS yields "searchElem" and
     * SEARCH_SEARCH_RESULTS yields "searchResults", so the count and the result list have separate
     * keys.
     */
    const val SEARCH_ID = "searchId"
    const val SEARCH_QUERY_ID = "searchQueryId"
    const val SEARCH_TYPE = "searchType"
    const val SEARCH_TEXT = "searchText"
    /**
     * Only this search literal carries a unit, the "Ms" suffix.
     */
    const val SEARCH_RESULTS_MS = "searchResultsMs"
    const val SEARCH_NUMBER_OF_SEARCH_RESULTS = "searchElem"
    const val SEARCH_SEARCH_RESULTS = "searchResults"
    const val SEARCH_SELECTED_RESULT_NAME = "searchSelResultName"
    const val SEARCH_SELECTED_RESULT_FACET = "searchSelResultFacet"

    /**
     * The MODAL_ group. MODAL_TIME_MS yields "modalLoadTimeMs", which adds "Load" to the string.
     */
    const val MODAL_NAME = "modalName"
    const val MODAL_TYPE = "modalType"
    const val MODAL_TIME_MS = "modalLoadTimeMs"
    const val MODAL_TEXT = "modalText"

    /**
     * DOMAIN and CUSTOMER have one-word literals with no group prefix. The CUSTOM_ keys that
     * follow share the "custom" prefix.
     */
    const val DOMAIN = "domain"
    const val CUSTOMER = "customer"
    const val CUSTOM_DOMAIN = "customDomain"
    const val CUSTOM_NAME = "customName"
    const val CUSTOM_MESSAGE = "customMessage"
    const val CUSTOM_LEVEL = "customLevel"

    /**
     * The IMPRESSION_ group. Every literal starts with "impression", so a prefix filter on that
     * string selects exactly these ten keys.
     */
    const val IMPRESSION_ID = "impressionId"
    const val IMPRESSION_TYPE = "impressionType"
    const val IMPRESSION_LOCATION = "impressionLocation"
    const val IMPRESSION_INTERACTION = "impressionInteraction"
    const val IMPRESSION_WIDTH = "impressionWidth"
    const val IMPRESSION_HEIGHT = "impressionHeight"
    const val IMPRESSION_PROGRAM_ID = "impressionProgramId"
    const val IMPRESSION_SERIES_ID = "impressionSeriesId"
    const val IMPRESSION_LOCATION_TMS_GUIDE_ID = "impressionLocationTmsGuideId"
    const val IMPRESSION_CAMPAIGN_ID = "impressionCampaignId"

    /**
     * The heartbeat keys start with "plbkHeartBeat". PLAYPOINT_TIMESTAMP ends in "Ts", while the
     * two elapsed keys end in "Ms".
     */
    const val PLAYPOINT_TIMESTAMP = "plbkHeartBeatPlayPointTs"
    const val CLOCK_TIME_ELAPSED = "plbkHeartBeatClockTimeElapsedMs"
    const val CONTENT_ELAPSED = "plbkHeartBeatCtntElapsedMs"

    /**
     * A single key for segment data. The deprecated constants below each point to a SegmentInfo
     * type instead.
     */
    const val PLAYBACK_SEGMENT_INFO = "plbkSegmentInfo"

    @Deprecated("Use com.torlelor.asset.quantum.core.model.state.playback.SegmentInfo object instead")
    const val PLAYBACK_SEGMENT_INFO_URL = "segmentInfoUrl"

    @Deprecated("Use com.torlelor.asset.quantum.core.model.state.playback.SegmentInfo object instead")
    const val PLAYBACK_SEGMENT_INFO_QUERY_PARAMETERS = "segmentInfoQueryParameters"

    @Deprecated("Use com.torlelor.asset.quantum.core.model.state.playback.SegmentInfo object instead")
    const val PLAYBACK_SEGMENT_INFO_SIZE_BYTES = "segmentInfoSizeBytes"

    @Deprecated("Use com.torlelor.asset.quantum.core.model.state.playback.SegmentInfo object instead")
    const val PLAYBACK_SEGMENT_INFO_SEQUENCE_NUMBER = "segmentInfoSequenceNumber"

    @Deprecated("Use com.torlelor.asset.quantum.core.model.state.playback.SegmentInfo object instead")
    const val PLAYBACK_SEGMENT_INFO_DOWNLOAD_DURATION_MS = "segmentInfoDownloadDurationMs"

    @Deprecated("Use com.torlelor.asset.quantum.core.model.state.playback.SegmentInfo object instead")
    const val PLAYBACK_SEGMENT_INFO_IP_ADDRESS = "segmentInfoIpAddress"
    const val PLAYBACK_SEGMENT_INFO_IS_AD = "segmentInfoIsAd"

    /**
     * The PLAYBACK_RETRY_ group. PLAYBACK_RETRY_TIME_MS ends in "Ms", and PLAYBACK_RETRY_ATTEMPTS
     * has its own key rather than sharing API_RETRY_COUNT's.
     */
    const val PLAYBACK_RETRY_CATEGORY = "plbkRetryCategory"
    const val PLAYBACK_RETRY_METHOD = "plbkRetryMethod"
    const val PLAYBACK_RETRY_TIME_MS = "plbkRetryTimeMs"
    const val PLAYBACK_RETRY_ATTEMPTS = "plbkRetryAttempts"

    const val PLAYBACK_PLAYER_SESSION_IDS = "plbkPlayerSessionId"
    const val PLAYBACK_FRAMES_FRAMERATE = "plbkFrameRate"
    const val PLAYBACK_FRAMES_DROPPED_FRAMES = "plbkDroppedFrames"
    const val PLAYBACK_STARTED_TIMESTAMP = "plbkStartedTs"
    const val PLAYBACK_BUFFER_LENGTH_MS = "plbkBufferLengthMs"
    /**
     * The bitrate literals shorten the wording to "BtRt" and end in "Bps".
     * PLAYBACK_BITRATE_MAX_BITRATE_BPS instead yields the unprefixed "maxBitRateBps".
     */
    const val PLAYBACK_BITRATE_CURRENT_BTS = "plbkBtRtCurrBtRtBps"
    const val PLAYBACK_BITRATE_PREVIOUS_BTS = "plbkBtRtPrevBtRtBps"
    const val PLAYBACK_BITRATE_MAX_BITRATE_BPS = "maxBitRateBps"

    /**
     * These pair with the current and previous bitrate keys above. Each literal ends in "Ms".
     */
    const val PLAYBACK_BITRATE_CONTENT_ELAPSED_AT_CURRENT_BTS = "plbkBtRtCtntElapsedAtCurrBtRtMs"
    const val PLAYBACK_BITRATE_CONTENT_ELAPSED_AT_PREVIOUS_BTS = "plbkBtRtCtntElapsedAtPrevBtRtMs"
    /**
     * Resolution and flag keys here use plain literals with no "plbk" prefix.
     */
    const val PLAYBACK_MAX_VIDEO_RESOLUTION = "maxVideoResolution"
    const val PLAYBACK_VIDEO_RESOLUTION = "videoResolution"
    const val PLAYBACK_VIEW_PORT_RESOLUTION = "viewPortResolution"
    const val PLAYBACK_DRM_CACHED = "drmCached"
    const val PLAYBACK_DAI_ENABLED = "daiEnabled"

    const val PLAYBACK_CAPPING = "playbackCapping"

    /**
     * The concurrency keys all start with "plbkConcurrency". The wrapped declarations below split
     * only the source line; each value is still one string.
     */
    const val PLAYBACK_CONCURRENCY_TOKEN = "plbkConcurrencyToken"
    const val PLAYBACK_CONCURRENCY_EVENT = "plbkConcurrencyEvent"
    const val PLAYBACK_CONCURRENCY_IS_BLOCKED = "plbkConcurrencyBlocked"
    const val PLAYBACK_CONCURRENCY_AEGIS_COUNT = "plbkConcurrencyAegisCount"
    const val PLAYBACK_CONCURRENCY_POLICY_NAME = "plbkConcurrencyPolicyName"
    const val PLAYBACK_CONCURRENCY_POLICY_TYPE = "plbkConcurrencyPolicyType"
    const val PLAYBACK_CONCURRENCY_POLICITY_MAX_AEGIS_LIMIT =
        "plbkConcurrencyPolicyMaxAegisLimit"
    const val PLAYBACK_CONCURRENCY_POLICY_CONTENT_TYPES =
        "plbkConcurrencyPolicyContentTypes"
    const val PLAYBACK_CONCURRENCY_POLICY_NETWORKS_IDS =
        "plbkConcurrencyPolicyNetworkIds"

    /**
     * The trick-play position literals end in "PosSec", a unit that the START_POSITION and
     * END_POSITION names leave out.
     */
    const val PLAYBACK_TRICK_PLAY_SCRUB_TYPE = "plbkTrickPlayScrubType"
    const val PLAYBACK_TRICK_PLAY_SCRUB_SPEED = "plbkTrickPlayScrubSpeed"
    const val PLAYBACK_TRICK_PLAY_START_POSITION = "plbkTrickPlayScrubStartPosSec"
    const val PLAYBACK_TRICK_PLAY_END_POSITION = "plbkTrickPlayScrubEndPosSec"
    /**
     * PLAYBACK_TUNE_TYPE yields a bare "tuneType" with no "plbk" prefix.
     */
    const val PLAYBACK_TUNE_TYPE = "tuneType"

    // define keys for the below properties
    const val CURRENT_PAGE_ID = "currPageId"
    /**
     * The CURRENT_PAGE_ literals start with "currPage", apart from the two "AllDisplayed" keys,
     * which start with "pageSec" and "pageSubSec".
     */
    const val CURRENT_PAGE_PAGE_NAME = "currPageName"
    const val CURRENT_PAGE_PAGE_TYPE = "currPagePageType"
    const val CURRENT_PAGE_PAGE_TITLE = "currPageTitle"
    const val CURRENT_PAGE_DISPLAY_TYPE = "currPagePageDisplayType"
    const val CURRENT_PAGE_APP_SECTION = "currPageAppSection"
    const val CURRENT_PAGE_SECTION_NAME = "currPageSecName"
    const val CURRENT_PAGE_SECTION_INDEX = "currPageSecIndex"
    const val CURRENT_PAGE_SECTION_NUMBER_OF_ITEMS = "currPageSecItemCnt"
    const val CURRENT_PAGE_SECTION_DISPLAY_TYPE = "currPageSecDisplayType"
    const val CURRENT_PAGE_SECTION_ALL_DISPLAYED = "pageSecAllDisplayed"
    const val CURRENT_PAGE_SUBSECTION_ALL_DISPLAYED = "pageSubSecAllDisplayed"
    const val CURRENT_PAGE_SUBSECTION_NAME = "currPageSubsecName"
    const val CURRENT_PAGE_SUBSECTION_INDEX = "currPageSubsecIndex"
    const val CURRENT_PAGE_SUBSECTION_NUMBER_OF_ITEMS = "currPageSubsecItemCnt"
    const val CURRENT_PAGE_SUBSECTION_DISPLAY_TYPE = "currPageSubsecDisplayType"
    const val CURRENT_PAGE_ELEMENTS_TYPE = "currPageElemType"
    const val CURRENT_PAGE_ELEMENTS_UI_NAME = "currPageElemUiName"
    const val CURRENT_PAGE_ELEMENTS_STANDARDIZED_NAME = "currPageElemStdName"
    /**
     * INDEX and NUMBER_OF_ITEMS form a parallel set for sections, subsections and elements. Each
     * level has its own "Index" and "ItemCnt" literal.
     */
    const val CURRENT_PAGE_ELEMENTS_INDEX = "currPageElemIndex"
    const val CURRENT_PAGE_ELEMENTS_NUMBER_OF_ITEMS = "currPageElemItemCnt"
    const val CURRENT_PAGE_ELEMENTS_STRING_VALUE = "currPageElemStrValue"
    const val CURRENT_PAGE_ELEMENTS_INT_VALUE = "currPageElemIntValue"
    const val CURRENT_PAGE_NAVIGATION_NAV_GLOVAL_NAME = "currPageNavGlobalName"
    const val CURRENT_PAGE_NAVIGATION_NAV_SECONDARY_NAME = "currPageNavSecondaryName"
    const val CURRENT_PAGE_NAVIGATION_NAV_PRIMARY_NAME = "currPageNavPrimaryName"
    /**
     * Render details pair durations with timestamps. The "…RenderedMs" keys end in "Ms" and the
     * "…Ts" keys end in "Ts", so a partial render can report both without a clash.
     */
    const val CURRENT_PAGE_RENDER_DETAILS_VIEW_RENDER_STATUS = "currPageViewRenderedStatus"
    const val CURRENT_PAGE_RENDER_DETAILS_IS_LAZY_LOAD = "currPageIsLazyLoad"
    const val CURRENT_PAGE_RENDER_DETAILS_PARTIAL_MS = "currPagePartialRenderedMs"
    const val CURRENT_PAGE_RENDER_DETAILS_FULLY_MS = "currPageFullyRenderedMs"
    const val CURRENT_PAGE_RENDER_DETAILS_INIT_TIMESTAMP = "currPageRenderInitTs"
    const val CURRENT_PAGE_RENDER_DETAILS_PARTIAL_TIMESTAMP = "currPagePartialRenderedTs"
    const val CURRENT_PAGE_RENDER_DETAILS_FULLY_TIMESTAMP = "currPageFullyRenderedTs"
    const val CURRENT_PAGE_ELEMENTS_PARENTALLY_BLOCKED_ITEMS =
        "currPageElemParntllyBlockedItems"
    const val CURRENT_PAGE_ELEMENTS_ENTITLED_ITEMS = "currPageElemEntitledItems"
    const val CURRENT_PAGE_SORT_AND_FILTER_APPLIED_SORTS = "currPageAppliedSorts"
    const val CURRENT_PAGE_SORT_AND_FILTER_APPLIED_FILTERS = "currPageAppliedFilters"
    const val CURRENT_PAGE_CHANNEL_LINEUP_AVAILABLE_CHANNELS =
        "currPageChnlLineupAvailChnls"
    const val CURRENT_PAGE_CHANNEL_LINEUP_NUMBER_AVAILABLE_CHANNELS =
        "currPageChnlLineupNbrAvailChnls"
    const val CURRENT_PAGE_CHANNEL_LINEUP_NUMBER_UNAVAILABLE_CHANNELS =
        "currPageChnlLineupNbrUnavailChnls"
    const val CURRENT_PAGE_SEQUENCE_NUMBER= "currPagePageSeqNumber"
    /**
     * The market keys use a "view" prefix, not "currPage", even though their names carry
     * CURRENT_PAGE_.
     */
    const val CURRENT_PAGE_PARENT_MARKET = "viewParentMarket"
    const val CURRENT_PAGE_CHILD_MARKET = "viewChildMarket"

    /**
     * The VISIT_ group. Every literal here is unprefixed, such as "inFocus" and "techId".
     */
    const val VISIT_SCREEN_RESOLUTION = "screenResolution"
    const val VISIT_IN_FOCUS = "inFocus"
    const val VISIT_ADDITIONAL_INFORMATION = "visitAdditionalInformation"
    const val VISIT_ISP_TRAFFIC_ORIGIN_ID = "trafficOriginId"
    const val VISIT_TECHNICIAN_TECH_ID = "techId"
    const val VISIT_TECHNICIAN_QUAD_ID = "quadId"
    const val VISIT_SETTINGS_REINIT_VERSION = "reinitVersion"
    const val VISIT_SETTINGS_APPLIED_CONFIGS = "appliedConfigs"
    const val VISIT_SETTINGS_PRIVATE_APPLIED_CONFIG = "privateAppliedConfigs"
    const val VISIT_SETTINGS_AUTO_ACCESS_ENABLED = "autoAccessEnabled"

    /**
     * These two CURRENT_PAGE_ keys appear apart from the rest of the group but still use the
     * "currPage" prefix.
     */
    const val CURRENT_PAGE_SETTINGS = "currPageSettings"
    const val CURRENT_PAGE_COMPONENTS = "currPageComponents"


    // Account definitions
    const val ACCOUNT_OAUTH_TOKEN = "accountOauthToken"
    /**
     * The account literals mix "account…" strings with unprefixed ones such as "trustedAuthId",
     * "tvProvider", "accessibilityMode" and "configurationFactors".
     */
    const val ACCOUNT_TRUSTED_AUTH_ID = "trustedAuthId"
    const val ACCOUNT_ENTITLEMENTS = "accountEntitlements"
    const val ACCOUNT_TV_PROVIDER = "tvProvider"
    const val ACCOUNT_BULK_MDU_CLASS = "accountBulkMduClass"
    const val ACCOUNT_TIMEZONE = "accountTimeZone"
    const val ACCOUNT_NUMBER = "accountNumber"
    const val ACCOUNT_GUID = "accountGUID"
    const val ACCOUNTS_FEATURES_CDVR = "accountFeaturesCdvr"
    const val ACCOUNTS_FEATURES_FORCE_TUNE = "accountFeaturesForceTune"
    const val ACCOUNTS_FEATURES_BOXLESS = "accountFeaturesBoxless"
    const val ACCOUNTS_FEATURES_ACCESSIBILITY = "accessibilityMode"
    const val ACCOUNTS_FEATURES_SMB = "accountFeaturesSmb"
    const val ACCOUNT_CONFIGURATIONS_FACTORS = "configurationFactors"
    const val ACCOUNTS_FEATURES_APP_LAUNCH_TAKEOVER = "accountFeaturesAppLaunchTakeover"


    // Content Identifier Launched Source
    const val CONTENT_IDENTIFIER_LAUNCHED_SOURCE = "contentLaunchedSource"


    // Permissions definition
    const val PERMISSION_SETTINGS = "permissionSettings"
    /**
     * The permission sub-keys drop the "permission" prefix that PERMISSION_SETTINGS uses, for
     * example "gpsLocationStatus".
     */
    const val PERMISSION_SETTINGS_LOCATION_STATUS = "locationStatus"
    const val PERMISSION_SETTINGS_GPS_LOCATION_STATUS = "gpsLocationStatus"
    const val PERMISSION_SETTINGS_NETWORK_LOCATION_STATUS = "networkLocationStatus"
    const val PERMISSION_SETTINGS_BLE_LOCATION_STATUS = "bleLocationStatus"


    // VideoPlayer Settings Definition
    const val VIDEO_PLAYER_PROFILE = "videoPlyrSetProfile"
    /**
     * The video player literals all start with "videoPlyrSetProfile".
     * VIDEO_PLAYER_SETTINGS_START_BITRATE ends in "RcmdBps", which differs from
     * PROFILE_START_BITRATE's "StartBitrate".
     */
    const val VIDEO_PLAYER_SETTINGS_PROFILE_ALGORITHM = "videoPlyrSetProfileAlg"
    const val VIDEO_PLAYER_SETTINGS_PROFILE_NAME = "videoPlyrSetProfileName"
    const val VIDEO_PLAYER_SETTINGS_PROFILE_START_BITRATE = "videoPlyrSetProfileStartBitrate"
    const val VIDEO_PLAYER_SETTINGS_PROFILE_SECURITY_LEVEL =
        "videoPlyrSetProfileDrmSecurityLevel"
    const val VIDEO_PLAYER_SETTINGS_START_BITRATE = "videoPlyrSetProfileRcmdBps"


    // Experiment Identifiers Definition
    const val EXPERIMENT_UUIDS = "experimentUuids"
    /**
     * This sits next to EXPERIMENT_UUIDS. Both literals are plural and have no shared prefix.
     */
    const val VARIANT_UUIDS = "variantUuids"


    // keys for Operation details properties
    const val OPERATION_TYPE = "opType"
    /**
     * The operation keys mostly start with "op", but several literals do not, such as "userName",
     * "feedbackTarget", "linkAdditionalInfo", "questionType" and "operationIntValue".
     */
    const val OPERATION_USER_ENTRY_TYPE = "userName"
    const val OPERATION_USER_ENTRY_TEXT = "opUserText"
    const val OPERATION_USER_ENTRY_STR_VALUE = "opUserEntryStrValue"
    const val OPERATION_USER_ENTRY_CATEGORY = "opUserCat"
    const val OPERATION_USER_ENTRY_NUMERIC = "opUserEntryNumeric"
    const val OPERATION_USER_ENTRY_FEEDBACK = "opUserFeedback"
    const val OPERATION_USER_ENTRY_FEEDBACK_TARGET = "feedbackTarget"
    const val OPERATION_USER_ENTRY_FEEDBACK_ID = "opFeedbackId"
    const val OPERATION_USER_ENTRY_PIN_TYPE = "opUserPinType"
    const val OPERATION_USER_PREF_CATEGORY = "opUserPrefCat"
    const val OPERATION_USER_PREFERENCE_SELECTIONS = "opUserPrefsSelections"
    const val OPERATION_USER_ENTRY_SURVEY_ID = "opSurveyId"
    const val OPERATION_USER_ENTRY_QUESTION_ID = "opQuestionId"
    const val OPERATION_SUCCESS = "opSuccess"
    const val OPERATION_TOGGLE_STATE = "opToggleState"
    const val OPERATION_RECORDING_OPTIONS = "opRecOptions"
    const val OPERATION_REMINDER_OPTIONS = "opReminderOptions"
    const val OPERATION_ADDITIONAL_INFORMATION = "linkAdditionalInfo"
    const val OPERATION_USER_ENTRY_QUESTION_TYPE = "questionType"
    const val OPERATION_INT_VALUE = "operationIntValue"
    const val OPERATION_SWITCH_SCREEN_ID = "opSwitchScreenId"
    const val OPERATION_SWITCH_SCREEN_DIRECTION = "opSwitchScreenDirection"
    const val OPERATION_ADD_ON_SELECTED = "opAddOnsSelected"
    const val OPERATION_DEVICE_SERIAL_NUMBER = "opDeviceSerialNumber"

    /**
     * This is a single key, separate from the OPERATION_RECORDING_OPTIONS and
     * OPERATION_REMINDER_OPTIONS keys above.
     */
    const val OPERATION_DVR = "opDvrOperation"



    /**
     * The APPLICATION_DETAILS_ literals mostly start with "app", except "drmEnabled".
     */
    const val APPLICATION_DETAILS_APP_NAME = "appName"
    const val APPLICATION_DETAILS_APP_VERSION = "appVersion"
    const val APPLICATION_DETAILS_APP_TYPE = "appType"
    const val APPLICATION_DETAILS_APP_ENV = "appEnv"
    const val APPLICATION_DETAILS_ENV_NAME = "appEnvName"
    const val APPLICATION_DETAILS_DRM_ENABLED = "drmEnabled"


    /**
     * Display-mode keys with unprefixed literals. Each one is a separate flat key rather than part
     * of a group.
     */
    const val PICTURE_IN_PICTURE = "pictureInPicture"
    const val SPLIT_SCREEN = "splitScreen"
    const val MIRRORING = "mirroring"
    const val CHROMECAST_ENABLED = "chromecastEnabled"
    const val VIDEO_ZONE_DIVISION = "videoZoneDivision"
    const val VIDEO_ZONE_LINEUP = "videoZoneLineup"
    const val EXTERNAL_APPS = "externalApps"


    /**
     * The login keys. LOGIN_OAUTH_EXPIRATION_TS yields "loginCompletedTs".
     */
    const val LOGIN_ATTEMPT_ID = "loginAttemptId"
    const val LOGIN_OAUTH_EXPIRATION_TS = "loginCompletedTs"


    /**
     * The two video position keys use distinct literals, so current and entry positions map to
     * separate entries.
     */
    const val CURRENT_VIDEO_POSITION = "currVideoPos"
    const val ENTRY_VIDEO_POSITION = "entryVideoPos"


    // ADS info
    const val AD_CAMPAIGN = "adCampaign"
    /**
     * The AD_ group. Units appear only in some literals: "adDurSec", "adBreakStartPosSec",
     * "adElapsedMs" and "adBreakElapsedMs".
     */
    const val AD_COMMODITY_CODE = "adCommodityCode"
    const val AD_DEVICE_AD_ID = "adDeviceAdId"
    const val AD_TITLE = "adTitle"
    const val AD_ID = "adId"
    const val AD_VAST = "adVast"
    const val AD_NUMBER = "adNbr"
    const val AD_DURATION_SEC = "adDurSec"
    const val AD_BREAK_NUMBER = "adBreakNumber"
    const val AD_BREAK_START_POSITION_SEC = "adBreakStartPosSec"
    const val AD_STOPPED_REASON = "adStoppedReason"
    const val AD_ELAPSED_MS = "adElapsedMs"
    const val AD_BREAK_ELAPSED_MS = "adBreakElapsedMs"
    /**
     * The ad start keys end in "Ts", like the other timestamp keys in this object.
     */
    const val AD_BREAK_START_TS = "adBreakStartTs"
    const val AD_START_TS = "adStartTs"


    // Buy Flow Tracking Keys
    const val BUY_FLOW_ELIGIBLE = "buyflowEligible"
    /**
     * The buy flow literals have no shared prefix. Only BUY_FLOW_ELIGIBLE starts with "buyflow",
     * so these keys cannot be picked out by their strings alone.
     */
    const val BUY_FLOW_HOUSEHOLD_FOUND_IN_MARKETING_FILE = "householdFoundInMarketingFile"
    const val BUY_FLOW_TARGET_OFFER_FOUND = "targetedOfferFound"
    const val BUY_FLOW_OFFER_PRIORITY = "offerPriority"
    const val BUY_FLOW_APP_PROMO_STATE = "appPromoState"
    const val BUY_FLOW_REQUESTED_FREE_PREVIEW_DISABLED =
        "requestedFreePreviewDisabled"
    const val BUY_FLOW_BLACK_LISTED_FROM_FREE_PREVIEW =
        "blacklistedFromFreePreview"
    const val BUY_FLOW_BLACK_LISTED_FROM_FREE_TRIAL =
        "blacklistedFromFreeTrial"
    /**
     * The requested-offer literals start with "requestedOffer". None of them match
     * PROMOTION_OFFER_ID's "offerId".
     */
    const val BUY_FLOW_REQUESTED_OFFER_ID = "requestedOfferId"
    const val BUY_FLOW_REQUESTED_OFFER_MATCHED_TARGET =
        "requestedOfferMatchedTargeted"
    const val BUY_FLOW_REQUESTED_OFFER_IS_RETURNED =
        "requestedOfferIsReturned"
}
