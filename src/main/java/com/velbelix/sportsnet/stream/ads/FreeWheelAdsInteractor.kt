/*
 * Plays a FreeWheel pre-roll ad ahead of content and tells the caller when content may play.
 * initContext creates the shared ad context, binds it to an activity and feeds lifecycle events
 * into it. requestAds must run after initContext: it holds content paused, builds a request sized
 * to the ad frame and submits it. When the request completes, startAds plays the first pre-roll
 * slot, and slot start/end events drive analytics and resumeContentCallback. Ad settings come from
 * production or debug resources, chosen once at construction.
 */
package com.velbelix.sportsnet.stream.ads

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.velbelix.lib.common.pxToDp
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.R
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import timber.log.Timber
import tv.freewheel.ad.AdManager
import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IAdInstance
import tv.freewheel.ad.interfaces.IAdManager
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.ISlot
import tv.freewheel.ad.request.config.AdRequestConfiguration
import tv.freewheel.ad.request.config.SiteSectionConfiguration
import tv.freewheel.ad.request.config.TemporalSlotConfiguration
import tv.freewheel.ad.request.config.VideoAssetConfiguration
import tv.freewheel.ad.request.config.utils.Size

/**
 * Holds one ad context at a time; each initContext call replaces the previous one.
 */
class FreeWheelAdsInteractor(
    context: Context,
    useProductionAds: Boolean,
    private val analyticsFreeWheel: AnalyticsFreeWheel
) {

    private val adManager: IAdManager = AdManager.getInstance(context)
    /**
     * Set only by initContext; reading it earlier, as requestAds does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adContext: IAdContext
    /**
     * Resolved once from resources, so the production/debug choice is fixed for this instance's
     * lifetime.
     */
    private val adConfig = defaultAdConfig(context, useProductionAds)

    /**
     * The network is set on the manager before the context is created, so the new context is built
     * under that network id.
     */
    fun initContext(activity: Activity, viewLifecycle: Lifecycle): IAdContext {
        adManager.setNetwork(adConfig.networkId)
        adContext = adManager.newContext().apply {
            setActivity(activity)
        }

        // Translates androidx lifecycle events into FreeWheel activity states so the SDK follows
        // the view's lifecycle; ON_ANY maps to null.
        viewLifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                val state = when (event) {
                    Lifecycle.Event.ON_CREATE -> IConstants.ActivityState.CREATED
                    Lifecycle.Event.ON_START -> IConstants.ActivityState.STARTED
                    Lifecycle.Event.ON_RESUME -> IConstants.ActivityState.RESUMED
                    Lifecycle.Event.ON_PAUSE -> IConstants.ActivityState.PAUSED
                    Lifecycle.Event.ON_STOP -> IConstants.ActivityState.STOPPED
                    Lifecycle.Event.ON_DESTROY -> {
                        adContext.dispose()
                        IConstants.ActivityState.DESTROYED
                    }
                    else -> null
                }
                adContext.setActivityState(state)
            }
        })

        return adContext
    }

    fun requestAds(
        context: Context,
        adFrameView: FrameLayout,
        contentDuration: Duration,
        onAdStarted: (adInstance: IAdInstance) -> Unit,
        resumeContentCallback: (shouldResume: Boolean) -> Unit
    ) {
        // Content stays paused while the request is in flight; a later resumeContentCallback(true)
        // from request completion or slot events releases it.
        resumeContentCallback(false)
        adContext.registerVideoDisplayBase(adFrameView)
        // Ad size is the frame's size converted from pixels to dp; a frame not yet laid out
        // reports 0 by 0.
        val adSize = Size(
            pxToDp(context, adFrameView.width),
            pxToDp(context, adFrameView.height)
        )
        val configuration = buildAdRequestConfig(adContext, adConfig, adSize, contentDuration)
        // Registered before the request is submitted, so the completion event has a listener when
        // it fires.
        setAdRequestCompletedListener(
            adContext,
            onRequestCompleted = { success ->
                if (success && MainConfig.vodPrerollEnabled) {
                    // Ads play only when the request succeeded and pre-rolls are enabled in
                    // MainConfig; any other case resumes content at once.
                    startAds(adContext, onAdStarted, resumeContentCallback)
                } else {
                    resumeContentCallback(true)
                }
            },
        )
        // The second argument is the request timeout in seconds.
        adContext.submitRequestWithConfiguration(configuration, 5.0)
    }

    /**
     * Registers slot start/end listeners, then plays the first pre-roll slot; both listeners
     * report through the same resumeContentCallback.
     */
    private fun startAds(
        adContext: IAdContext,
        onAdStarted: (adInstance: IAdInstance) -> Unit,
        resumeContentCallback: (shouldResume: Boolean) -> Unit
    ) {
        analyticsFreeWheel.onAdBreakStart()
        // Reads the pre-roll slots that the completed request returned for this context.
        val prerollSlots = adContext.getSlotsByTimePositionClass(IConstants.TimePositionClass.PREROLL)
        setAdSlotStartedListener(
            adContext,
            onAdSlotStarted = { adSlot ->
                if (adSlot.adInstances.isEmpty()) {
                    // A slot with no ad instances has nothing to show, so content resumes.
                    Timber.d("adSlot empty")
                    resumeContentCallback(true)
                } else {
                    Timber.d("adSlot found: $adSlot")
                    // Keeps content paused and reports ad position 1 with the slot's total
                    // duration, e.g. 30.0 seconds becomes a 30s Duration.
                    resumeContentCallback(false)
                    analyticsFreeWheel.onAdStart(1, adSlot.totalDuration.toDuration(DurationUnit.SECONDS))
                    // Only the first ad instance of the slot is passed to the caller.
                    onAdStarted(adSlot.adInstances[0])
                }
            }
        )
        // On slot end, the ad end and the break end are reported in that order, and then content
        // resumes.
        setAdSlotEndedListener(
            adContext,
            onAdSlotEnded = { adSlot ->
                analyticsFreeWheel.onAdEnd(1, adSlot.totalDuration.toDuration(DurationUnit.SECONDS))
                analyticsFreeWheel.onAdBreakEnd()
                resumeContentCallback(true)
            }
        )

        Timber.v("${prerollSlots.size} pre-roll ads")
        // Only the first pre-roll slot is played; when the response has none, content resumes
        // immediately.
        val firstSlot = prerollSlots.firstOrNull()
        if (firstSlot == null) {
            resumeContentCallback(true)
        } else {
            firstSlot.play()
        }
    }

    /**
     * Builds a request for one pre-roll slot on the configured site section and video asset.
     */
    private fun buildAdRequestConfig(
        fwContext: IAdContext,
        adConfig: AdConfig,
        adSize: Size,
        contentDuration: Duration
    ): AdRequestConfiguration {
        val adRequestConfiguration = AdRequestConfiguration(
            adConfig.serverUrl,
            adConfig.profile,
            adSize
        ).apply {
            // Site section and video asset ids are passed as custom ids.
            setSiteSectionConfiguration(SiteSectionConfiguration(adConfig.siteSectionId, IConstants.IdType.CUSTOM))
            // Content length is sent as exact seconds, e.g. a 1h30m Duration becomes 5400.0, and
            // marked as attended autoplay.
            setVideoAssetConfiguration(VideoAssetConfiguration(
                adConfig.videoAssetId,
                IConstants.IdType.CUSTOM,
                contentDuration.toDouble(DurationUnit.SECONDS),
                IConstants.VideoAssetDurationType.EXACT,
                IConstants.VideoAssetAutoPlayType.ATTENDED
            ))
            // One temporal pre-roll slot at time position 0.0, keyed by the configured slot id,
            // which the slot listeners later look up by custom id.
            addSlotConfiguration(TemporalSlotConfiguration(
                adConfig.slotId, fwContext.constants.ADUNIT_PREROLL(), 0.0
            ))
        }

        return adRequestConfiguration
    }

    /**
     * Both branches read the same six settings; the non-production branch uses the _debug resource
     * variants.
     */
    private fun defaultAdConfig(context: Context, useProductionAds: Boolean): AdConfig {
        return if (useProductionAds) {
            val networkId = context.resources.getInteger(R.integer.freewheel_network_id)
            val serverUrl = context.resources.getString(R.string.freewheel_server_url)
            val profile = context.resources.getString(R.string.freewheel_profile)
            val siteSectionId = context.resources.getString(R.string.freewheel_site_section_id)
            val slotId = context.resources.getString(R.string.freewheel_slot_id)
            val videoAssetId = context.resources.getString(R.string.freewheel_video_asset_id)
            AdConfig(networkId, serverUrl, profile, siteSectionId, slotId, videoAssetId)
        } else {
            val networkId = context.resources.getInteger(R.integer.freewheel_network_id_debug)
            val serverUrl = context.resources.getString(R.string.freewheel_server_url_debug)
            val profile = context.resources.getString(R.string.freewheel_profile_debug)
            val siteSectionId = context.resources.getString(R.string.freewheel_site_section_id_debug)
            val slotId = context.resources.getString(R.string.freewheel_slot_id_debug)
            val videoAssetId = context.resources.getString(R.string.freewheel_video_asset_id_debug)
            AdConfig(networkId, serverUrl, profile, siteSectionId, slotId, videoAssetId)
        }
    }

    /**
     * The success flag is read through toString().toBoolean(): "true" in any letter case gives
     * true; any other value, including a missing one (which becomes "null"), gives false.
     */
    private fun setAdRequestCompletedListener(adContext: IAdContext, onRequestCompleted: (Boolean) -> Unit) {
        adContext.addEventListener(
            adContext.constants.EVENT_REQUEST_COMPLETE()
        ) { event ->
            val isSuccess: Boolean =
                event.data.get(adContext.constants.INFO_KEY_SUCCESS()).toString().toBoolean()
            onRequestCompleted(isSuccess)
        }
    }

    /**
     * Finds the started slot by the custom id carried in the event data and hands it to the
     * callback.
     */
    private fun setAdSlotStartedListener(adContext: IAdContext, onAdSlotStarted: (slot: ISlot) -> Unit) {
        adContext.addEventListener(
            adContext.constants.EVENT_SLOT_STARTED()
        ) { event ->
            val slotTemplateId =
                event.data.get(adContext.constants.INFO_KEY_SLOT_CUSTOM_ID()).toString()
            val adSlot: ISlot? = adContext.getSlotByCustomId(slotTemplateId)
            onAdSlotStarted(adSlot!!)
        }
    }

    /**
     * Same lookup as the slot-started listener, but for the slot-ended event.
     */
    private fun setAdSlotEndedListener(adContext: IAdContext, onAdSlotEnded: (slot: ISlot) -> Unit) {
        adContext.addEventListener(
            adContext.constants.EVENT_SLOT_ENDED()
        ) { event ->
            val slotTemplateId =
                event.data.get(adContext.constants.INFO_KEY_SLOT_CUSTOM_ID()).toString()
            val adSlot: ISlot? = adContext.getSlotByCustomId(slotTemplateId)
            onAdSlotEnded(adSlot!!)
        }
    }

    private fun setResumeContentCallbackListener(adContext: IAdContext, callback: (shouldResume: Boolean) -> Unit) {
        adContext.addEventListener(
            adContext.constants.EVENT_REQUEST_CONTENT_VIDEO_PAUSE()
        ) {
            callback(false)
        }
        adContext.addEventListener(
            adContext.constants.EVENT_REQUEST_CONTENT_VIDEO_RESUME()
        ) {
            callback(true)
        }
    }
}
