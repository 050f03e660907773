package com.torlelor.asset.quantum

import android.content.Context
import com.torlelor.asset.quantum.core.model.settings.Settings
import com.torlelor.asset.quantum.core.model.state.playback.SegmentInfo

/**
 * Public surface of the analytics library; callers use only these methods and never touch the
 * model or locator directly.
 */
interface AnalyticsAPI {
    // region Initialization
    fun init(context: Context, config: Map<String, Any?>)
    // endregion

    // region Fields
    fun set(apiMethod: String, data: Map<String, Any?>?)
    // endregion

    // region Auth Session
    fun startSession(settings: Settings)
    /**
     * The second overload lets the caller name the session-start event instead of relying on a
     * default.
     */
    fun startSession(eventName: String, settings: Settings)
    // endregion

    // region Location
    fun setLocationStatus(
        systemLocationStatus: String?,
        bleLocationStatus: String?,
        gpsLocationStatus: String?,
        networkLocationStatus: String?
    )

    /**
     * Location values are plain strings here, so any formatting or validation happens in the
     * implementation, not at the call site.
     */
    fun setDeviceLocation(deviceLocation: String?)
    /**
     * Latitude and longitude are passed as strings and are not checked as numbers by this
     * signature.
     */
    fun setClientLocation(latitude: String?, longitude: String?)
    fun setReferrerLocation(referrerLocation: String?)
    // endregion

    // region Linked Devices
    fun setLinkedDeviceId(linkedDeviceId: String?)
    // endregion

    // region Traffic Origin
    fun setTrafficOriginId(trafficOriginId: String?)
    // endregion

    // region Playback Capping
    fun setPlaybackCapping(playbackCapping: String?)
    // endregion

    // region Visit in Focus
    fun setVisitInFocus(visitInFocus: Boolean?)
    // endregion

    // region Picture in Picture
    fun setPictureInPicture(pictureInPicture: Boolean?)
    // endregion

    // region Split Screen
    fun setSplitScreen(splitScreenAvailable: Boolean?)
    // endregion

    // region Referral Link
    fun setReferrerLink(referralLink: String?)
    // endregion
    fun setApplicationName(applicationName: String?)

    // region Autoplay
    fun setAutoAccessEnabled(autoAccessEnabled: Boolean?)
    // endregion

    // region Max Video Details
    fun setMaxVideoDetails(maxVideoResolution: String?, maxPotentialBitrate: Int?)
    // endregion


    // region Resolution
    fun setResolution(videoViewportResolution: String?, videoAvailableResolution: String?)
    // endregion

    // region Track
    fun track(eventName: String?, eventData: Map<String, Any?>? = null, trackingOptions: Map<String, Any?>? = null)
    // endregion

    // region Track Page Views
    fun pageViewInit(eventName: String?, eventData: Map<String, Any?>? = null)
    /**
     * The page view calls take the same event name and optional data as pageViewInit, with data
     * defaulting to null.
     */
    fun pageViewPartiallyRendered(eventName: String?, eventData: Map<String, Any?>? = null)
    fun pageViewCompleted(eventName: String?, eventData: Map<String, Any?>? = null)
    fun pageViewCancel(eventName: String?, eventData: Map<String, Any?>? = null)

    // endregion
    fun getPlayerSessionId(): String?
    fun setSegment(segment: List<SegmentInfo>?)
    fun setTechnicianQuadId(quadId: String?)
    fun featureStop()
    /**
     * Every argument defaults to null, so a caller can report only the frame or buffer figures it
     * has.
     */
    fun setPlayerTestFields(droppedFrames: Int? = null, displayFrameRate: Int? = null, bufferLength: Int? = null)
    /**
     * Like getPlayerSessionId, this is null until the analytics core has started.
     */
    fun getVisitId(): String?
    fun setPermissionSettings(permissions: Map<String, String>?)
    fun getApplicationType(): String
    fun getApplicationName(): String
    fun setMirroring(mirroring: Boolean?)

    fun setId3Tag(id3Tag: Boolean?)

    /**
     * The two lists are separate, so keeping ids and variants paired by position is left to the
     * caller.
     */
    fun setExperimentConfigurations(
        experimentIds: List<String>?,
        experimentVariants: List<String>?
    )

    fun setBuyFlowPromotionFields(promotionData: Map<String, Any?>?)
    fun setSecondaryPlaybackId(secondaryPlaybackId: String?)

}
