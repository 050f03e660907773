/*
 * Tracks dynamic ad insertion playback from DASH manifests and emits ad and ad-break events
 * through callbacks that callers supply. addRecentManifest rebases event-stream times to
 * cumulative milliseconds and keeps the newest manifests, and getAdBreaks rebuilds breaks from the
 * newest one. handleAdStartEvent opens a break if none is open, reports the ad start, then
 * schedules quartile and completion countdowns whose callbacks report progress and close the break
 * after its last ad. Break and ad indices, the open-break flag and the four countdown references
 * are shared singleton state, and resumeQuartileCountDown and stopQuartileCountDown pause and
 * resume the countdowns.
 */
package com.quaradex.camp.common.dai

import android.os.Handler
import android.os.Looper
import com.quaradex.android.util.TwcLog
import com.quaradex.camp.common.CountDown
import com.quaradex.camp.common.Event
import com.quaradex.camp.common.ads2.CampAd
import com.quaradex.camp.common.ads2.CampAdBreak
import com.quaradex.camp.common.ads2.CampAdEvent
import com.quaradex.camp.common.countDown
import com.quaradex.camp.common.dai.model.DashManifest
import com.quaradex.camp.common.dai.model.EventStream
import com.quaradex.camp.common.dai.model.dashTimeToMilliseconds
import com.quaradex.camp.common.dai.model.vast.AdList
import com.quaradex.camp.common.dai.model.vast.TrackingEvent
import java.util.Collections
import java.util.LinkedList

/**
 * Vast DAI Controller controls ad break state and provides source method for tracking ad events
 */
object VastDAIController {
    private val LOG_TAG = VastDAIController::class.java.simpleName
    /**
     * The newest manifest sits at index 0; iteration over this list is done inside synchronized
     * blocks on the list itself.
     */
    private val recentManifests: MutableList<DashManifest> = Collections.synchronizedList(LinkedList<DashManifest>())

    /**
     * Set by handleAdBreakStartEvent and cleared by resetAdBreakState; while it is false, the next
     * ad start first publishes an ADBREAK_START.
     */
    private var adBreakStartEventOccurred = false
    /**
     * Counts breaks started since the last reset and supplies the index of the next ADBREAK_START.
     */
    private var currentAdBreakIndex = 0
    /**
     * Counts ads started in the current break; playingAdIndex copies it at each ad start, so later
     * events of that ad carry the same index.
     */
    private var currentAdIndex = 0
    private var playingAdIndex = 0
    @Volatile
    private var firstQuartileCountDown: CountDown? = null
    @Volatile
    private var midQuartileCountDown: CountDown? = null
    @Volatile
    private var thirdQuartileCountDown: CountDown? = null
    @Volatile
    private var adCompletionCountDown: CountDown? = null

    /**
     * Zeroes the indices, so the next ad start opens a new break numbered 0.
     */
    fun resetAdBreakState() {
        resetQuartileCountDowns()

        currentAdBreakIndex = 0
        currentAdIndex = 0
        adBreakStartEventOccurred = false
    }

    /**
     * Gathers event streams from all retained manifests under the list lock, then returns the
     * first whose id matches. Newer manifests come first, so a duplicate id resolves to the
     * newest; returns null if nothing matches.
     */
    fun eventStreamForId(eventID: Long): EventStream? {
        val allEventStreams = mutableListOf<EventStream>()
        synchronized(recentManifests) {
            recentManifests.forEach { manifest ->
                manifest.periods.forEach { period ->
                    allEventStreams.addAll(period.eventStreams)
                }
            }
        }

        return allEventStreams.find { it.id == eventID }
    }

    /**
     * Times are rebased before the manifest becomes visible to readers. After insertion at the
     * front, a seventh entry evicts the oldest at the tail, so at most six are kept.
     */
    fun addRecentManifest(manifest: DashManifest) {
        adjustStartTimeForEventStreams(manifest)
        synchronized(recentManifests) {
            recentManifests.add(0, manifest)
            if (recentManifests.size > 6) {
                recentManifests.removeAt(recentManifests.size - 1)
            }
        }
    }

    /**
     * Walks the newest manifest's event streams in order: each opportunityStart opens a break, and
     * each advertisement stream adds an ad from its presentationTime to presentationTime plus the
     * VAST duration. Ads before the first opportunityStart are dropped because currentBreak is
     * still null. Example: opportunityStart, an ad at 0 lasting 15000, an ad at 15000 lasting
     * 15000 gives one break with ads 0–15000 and 15000–30000. Returns an empty list when no
     * manifest is stored.
     */
    fun getAdBreaks(): List<CampAdBreak> {
        val adbList = mutableListOf<CampAdBreak>()
        val latestDashManifest = recentManifests.firstOrNull()
        var currentBreak: CampAdBreak? = null
        latestDashManifest?.periods?.forEach { period ->
            period.eventStreams.forEach { eventStream ->
                if (eventStream.opportunityStart != null) {
                    currentBreak = CampAdBreak()
                    adbList.add(currentBreak!!)
                } else if (eventStream.advertisement != null) {
                    val ad = CampAd().apply {
                        startPositionMsec = eventStream.presentationTime
                        endPositionMsec = eventStream.presentationTime + eventStream.advertisement!!.vast.duration
                    }
                    currentBreak?.addAd(ad)
                }
            }
        }
        return adbList
    }

    /**
     * Requires eventStream.advertisement to be non-null. Because of adStartReported, only the
     * first call for a given AdList schedules anything until its completion resets the flags.
     */
    fun handleAdStartEvent(eventStream: EventStream, position: () -> Long, publish: (Event) -> Unit) {
        val playerPosition = position()

        //Handle case where the AdOpportunityStart was missed
        adBreakStartedEventIfMissing(playerPosition, publish)

        // Finds the break covering the player position and compares the covered ad with the
        // break's final ad; the completion callback uses this flag to close the break.
        val adBreak = getAdBreaks().find { it.getAdAtPositionMsec(playerPosition) != null }
        var isLastAdInAdBreak = adBreak != null && adBreak.getAdAtPositionMsec(playerPosition) == adBreak.getAd(adBreak.getNumOfAds() - 1)
        val vast = eventStream.advertisement!!.vast

        val adDuration = vast.duration
        // Example: a duration of 30000 gives quartiles at 7500, 15000 and 22500, each counted from
        // the ad start.
        val firstQuartile = adDuration / 4
        val midPoint = 2 * firstQuartile
        val thirdQuartile = midPoint + firstQuartile

        TwcLog.i(LOG_TAG, "Ad Detail - firstQuartile: $firstQuartile, midpoint: $midPoint, thirdQuartile: $thirdQuartile, end $adDuration")

        if (!vast.adStartReported.getAndSet(true)) {
            //Stop if already counting down
            adCompletionCountDown?.apply {
                if (millisUntilFinished > 0) {
                    cancel()
                    onFinish()
                }
            }

            //Cancel pending countdowns
            resetQuartileCountDowns()

            //Report Ad Start
            reportAdStart(vast, playerPosition, publish)

            // The callback reads position() when it fires. It clears the ad's report flags so that
            // replaying the ad reports it again.
            adCompletionCountDown = countDown(adDuration) {
                reportAdCompletion(vast, position(), publish)
                vast.resetAdReported()

                if (isLastAdInAdBreak) {
                    handleAdBreakStopEvent(position(), publish)
                    isLastAdInAdBreak = false
                }
            }
            // Each callback reports the player position at the moment it fires, not the position
            // when the ad started.
            thirdQuartileCountDown = countDown(thirdQuartile) {reportThirdQuartile(vast, position(), publish)}
            midQuartileCountDown = countDown(midPoint) {reportMidpoint(vast, position(), publish)}
            firstQuartileCountDown = countDown(firstQuartile) {reportFirstQuartile(vast, position(), publish)}
        }
    }

    private fun adBreakStartedEventIfMissing(playerPosition: Long, publishEvent: (Event) -> Unit) {
        if (!adBreakStartEventOccurred) {
            //adBreakStartEventOccurred will become true by calling handleAdBreakStartEvent
            handleAdBreakStartEvent(playerPosition, publishEvent)
        }
    }

    /**
     * Clears all five once-only flags, so the same AdList can be reported again from its start.
     */
    private fun AdList.resetAdReported() {
        adStartReported.set(false)
        firstQuartileReported.set(false)
        midQuartileReported.set(false)
        thirdQuartileReported.set(false)
        adCompleteReported.set(false)
    }

    /**
     * The break index is published before it is incremented, so the first break after a reset is
     * 0. This event goes straight to publish on the caller's thread, unlike per-ad events.
     */
    fun handleAdBreakStartEvent(position: Long, publish: (Event) -> Unit) {
        TwcLog.i(LOG_TAG, "Ad Break Start")
        currentAdIndex = 0

        val adEvent = CampAdEvent().apply {
            type = CampAdEvent.Type.ADBREAK_START
            positionMsec = position
            adBreakIndex = currentAdBreakIndex
            adBreakDuration = 0
        }
        publish.invoke(Event.EventAdvertising(adEvent))

        currentAdBreakIndex += 1
        adBreakStartEventOccurred = true
    }

    /**
     * Break state is reset before ADBREAK_COMPLETE is published. When this runs from the
     * completion callback, it also cancels and clears the countdown that is firing.
     */
    fun handleAdBreakStopEvent(position: Long, publish: (Event) -> Unit) {
        TwcLog.i(LOG_TAG, "Ad Break Stop")

        val adEvent = CampAdEvent().apply {
            type = CampAdEvent.Type.ADBREAK_COMPLETE
            positionMsec = position
            stopReason = CampAdEvent.StopReason.completion
        }

        resetAdBreakState()
        publish(Event.EventAdvertising(adEvent))
    }

    /**
     * Countdowns that are null, because none were scheduled or they were reset, are skipped;
     * stopQuartileCountDown is the matching pause.
     */
    fun resumeQuartileCountDown() {
        adCompletionCountDown?.start()
        thirdQuartileCountDown?.start()
        midQuartileCountDown?.start()
        firstQuartileCountDown?.start()
    }

    fun stopQuartileCountDown() {
        firstQuartileCountDown?.stop()
        midQuartileCountDown?.stop()
        thirdQuartileCountDown?.stop()
        adCompletionCountDown?.stop()
    }

    private fun resetQuartileCountDowns() {
        firstQuartileCountDown?.cancel()
        midQuartileCountDown?.cancel()
        thirdQuartileCountDown?.cancel()
        adCompletionCountDown?.cancel()

        firstQuartileCountDown = null
        midQuartileCountDown = null
        thirdQuartileCountDown = null
        adCompletionCountDown = null
    }

    /**
     * Invokes publishEvent directly when already on the main looper; otherwise it posts the call
     * to the main looper, so ad events are delivered there either way.
     */
    private fun publishOnMainThread(event: Event, publishEvent: (Event) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            publishEvent(event)
        } else {
            Handler(Looper.getMainLooper()).post {
                publishEvent(event)
            }
        }
    }

    /**
     * Copies the VAST metadata and playingAdIndex into the event and attaches each tracker URL in
     * list order.
     */
    private fun createAdEvent(type: CampAdEvent.Type, trackers: List<TrackingEvent>, vast: AdList, playerPosition: Long) : CampAdEvent {
        val adEvent = CampAdEvent().apply {
            this.type = type
            positionMsec = playerPosition
            duration = vast.duration
            title = vast.title
            adId = vast.adId
            index = playingAdIndex
        }
        trackers.forEach { tracker ->
            adEvent.addEventUrl(tracker.url)
        }
        return adEvent
    }

    private fun reportAdStart(vast: AdList, playerPosition: Long, publishEvent: (Event) -> Unit) {
        TwcLog.i(LOG_TAG, "Ad Start")
        playingAdIndex = currentAdIndex
        val adEvent = createAdEvent(CampAdEvent.Type.AD_START, vast.startEvents, vast, playerPosition)
        publishOnMainThread(Event.EventAdvertising(adEvent), publishEvent)
        // playingAdIndex keeps the index of this ad, so its quartile and completion events carry
        // the same index as its start event.
        currentAdIndex += 1
    }

    private fun reportFirstQuartile(vast: AdList, playerPosition: Long, publishEvent: (Event) -> Unit) {
        // getAndSet(true) lets each milestone publish at most once per ad until resetAdReported
        // clears it; the midpoint, third-quartile and completion reports follow the same rule.
        if (!vast.firstQuartileReported.getAndSet(true)) {
            TwcLog.i(LOG_TAG, "Ad First Quartile")
            val adEvent = createAdEvent(CampAdEvent.Type.AD_FIRST_QUARTILE, vast.firstQuartileEvents, vast, playerPosition)
            publishOnMainThread(Event.EventAdvertising(adEvent), publishEvent)
        }
    }

    private fun reportMidpoint(vast: AdList, playerPosition: Long, publishEvent: (Event) -> Unit) {
        if (!vast.midQuartileReported.getAndSet(true)) {
            TwcLog.i(LOG_TAG, "Ad Midpoint")
            val adEvent = createAdEvent(CampAdEvent.Type.AD_MIDPOINT, vast.midpointEvents, vast, playerPosition)
            publishOnMainThread(Event.EventAdvertising(adEvent), publishEvent)
        }
    }

    private fun reportThirdQuartile(vast: AdList, playerPosition: Long, publishEvent: (Event) -> Unit) {
        if (!vast.thirdQuartileReported.getAndSet(true)) {
            TwcLog.i(LOG_TAG, "Ad Third Quartile")
            val adEvent = createAdEvent(CampAdEvent.Type.AD_THIRD_QUARTILE, vast.thirdQuartileEvents, vast, playerPosition)
            publishOnMainThread(Event.EventAdvertising(adEvent), publishEvent)
        }
    }

    private fun reportAdCompletion(vast: AdList, playerPosition: Long, publishEvent: (Event) -> Unit) {
        if (!vast.adCompleteReported.getAndSet(true)) {
            TwcLog.i(LOG_TAG, "Ad Complete")
            val adEvent = createAdEvent(CampAdEvent.Type.AD_COMPLETE, vast.completeEvents, vast, playerPosition)
            publishOnMainThread(Event.EventAdvertising(adEvent), publishEvent)
        }
    }

    /**
     * Makes times cumulative across the manifest: each period starts at the sum of earlier
     * durations, written as a millisecond string. An opportunityEnd stream is placed at its
     * period's end, and every other stream at the period's start. Example: periods of 10000 and
     * 30000 start at 0 and 10000, and an opportunityEnd in the second lands at 40000.
     */
    private fun adjustStartTimeForEventStreams(manifest: DashManifest) {
        var previousPeriodDuration = 0L
        manifest.periods.forEach { period ->
            val currentPeriodDuration = period.duration.dashTimeToMilliseconds()
            period.start = previousPeriodDuration.toString()

            period.eventStreams.forEach { eventStream ->
                if (eventStream.opportunityEnd != null) {
                    eventStream.presentationTime = previousPeriodDuration + currentPeriodDuration
                } else {
                    eventStream.presentationTime = previousPeriodDuration
                }
            }
            previousPeriodDuration += currentPeriodDuration
        }
    }
}
