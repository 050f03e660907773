/*
 * Collects setter method names as string constants with no behaviour of their own. Each value
 * repeats its constant's name in camelCase, with one exception noted below.
 */
package com.torlelor.asset.quantum.constants

object SetMethod {
    const val SET_APPLICATION_NAME = "setApplicationName"
    const val SET_AUTO_ACCESS_ENABLED = "setAutoAccessEnabled"
    /**
     * The value writes "Buyflow" as one word with a lowercase f, so building the string from the
     * constant's name would give "setBuyFlowPromotionFields" and would not match.
     */
    const val SET_BUY_FLOW_PROMOTION_FIELDS = "setBuyflowPromotionFields"
    const val SET_CLIENT_LOCATION = "setClientLocation"
    const val SET_DEVICE_LOCATION = "setDeviceLocation"
    const val SET_EXPERIMENT_CONFIGURATIONS = "setExperimentConfigurations"
    const val SET_ID3_TAGS = "setId3Tags"
    const val SET_LOCATION_STATUS = "setLocationStatus"
    const val SET_MAX_VIDEO_DETAILS = "setMaxVideoDetails"
    const val SET_PICTURE_IN_PICTURE = "setPictureInPicture"
    const val SET_PLAYBACK_CAPPING = "setPlaybackCapping"
    const val SET_PLAYER_TEST_FIELDS = "setPlayerTestFields"
    const val SET_REFERRER_LINK = "setReferrerLink"
    const val SET_REFERRER_LOCATION = "setReferrerLocation"
    const val SET_RESOLUTION = "setResolution"
    const val SET_SECONDARY_PLAYBACK_ID = "setSecondaryPlaybackId"
    const val SET_SEGMENT = "setSegment"
    const val SET_SPLIT_SCREEN = "setSplitScreen"
    const val SET_TRAFFIC_ORIGIN_ID = "setTrafficOriginId"
}
