/*
 * Binds an "adlist" XML root to a list of ads and derives playback data from them on first access.
 * The private trackingEvents list merges each ad's linear tracking events with impression and
 * error events built from the ads' URL lists. The public stage lists filter that merged list by
 * event name. All derived values are lazy, so they reflect advertisements as it stands when first
 * read, and later edits to the list are not seen.
 */
package com.quaradex.camp.common.dai.model.vast

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Root

@Root(strict = false, name = "adlist")
class AdList {

    companion object {

        const val TRACK_IMPRESSION = "impression"
        const val TRACK_START = "start"
        const val TRACK_FIRST_QUARTILE = "firstQuartile"
        const val TRACK_MIDPOINT = "midpoint"
        const val TRACK_THIRD_QUARTILE = "thirdQuartile"
        const val TRACK_COMPLETE = "complete"
        const val TRACK_ERROR = "error"

        // Parses an "HH:MM:SS" or "HH:MM:SS.mmm" duration; anything with fewer parts yields 0.
        fun String.durationToMilliseconds(): Long {
            val elements = split(":")
            return if (elements.size > 2) {
                // For "01:02:03.5" this gives 3,600,000 + 120,000 + 3,500 = 3,723,500 ms; parts
                // past the third are ignored and a non-numeric part throws NumberFormatException.
                TimeUnit.HOURS.toMillis(elements[0].toLong()) + TimeUnit.MINUTES.toMillis(elements[1].toLong()) + (elements[2].toDouble() * 1000).toLong()
            } else {
                0
            }
        }
    }

    /**
     * Inline means Ad elements sit directly under the root with no wrapping element.
     */
    @field:ElementListUnion(
        ElementList(entry = "Ad", inline = true, type = Ad::class)
    )
    var advertisements: MutableList<Ad> = mutableListOf()

    /**
     * Order is linear tracking events first, then one impression event per impression URL, then
     * one error event per error URL.
     */
    private val trackingEvents: List<TrackingEvent> by lazy {
        val events: MutableList<TrackingEvent> = mutableListOf()

        advertisements.forEach {
            it.details.forEach { detail ->
                events.addAll(detail.linearTrackingEvents)
            }
        }
        advertisements.map { it.impressionUrl }.forEach {
            it.forEach { url ->
                val event = TrackingEvent()
                event.event = TRACK_IMPRESSION
                event.url = url
                events.add(event)
            }
        }
        advertisements.map { it.errorUrl }.forEach {
            it.forEach { error ->
                val event = TrackingEvent()
                event.event = TRACK_ERROR
                event.url = error
                events.add(event)
            }
        }

        events
    }

    val adId: String by lazy {
        // The last ad with a non-empty id wins; an empty string results if none has one.
        advertisements.lastOrNull { it.id.isNotEmpty() }?.id.orEmpty()
    }

    val title: String by lazy {
        advertisements.lastOrNull { it.title.isNotEmpty() }?.title.orEmpty()
    }

    val duration: Long by lazy {
        var duration: Long = 0
        // Takes the first ad whose first detail with a non-empty duration parses to more than 0
        // ms; the labelled return leaves run to stop the loop, and 0 stays if no ad qualifies.
        run breaking@{
            advertisements.forEach {
                val millieSecs =
                    it.details.firstOrNull { detail -> detail.duration.isNotEmpty() }?.duration?.durationToMilliseconds() ?: 0
                if (millieSecs > 0) {
                    duration = millieSecs
                    return@breaking
                }
            }
        }
        duration
    }

    val startEvents: List<TrackingEvent> by lazy {
        // Impression events are grouped with start events, so the start list carries impression
        // URLs too.
        trackingEvents.filter { it.event == TRACK_IMPRESSION || it.event == TRACK_START }
    }

    val firstQuartileEvents: List<TrackingEvent> by lazy {
        trackingEvents.filter { it.event == TRACK_FIRST_QUARTILE }
    }

    val midpointEvents: List<TrackingEvent> by lazy {
        trackingEvents.filter { it.event == TRACK_MIDPOINT }
    }

    val thirdQuartileEvents: List<TrackingEvent> by lazy {
        trackingEvents.filter { it.event == TRACK_THIRD_QUARTILE }
    }

    val completeEvents: List<TrackingEvent> by lazy {
        trackingEvents.filter { it.event == TRACK_COMPLETE }
    }

    /**
     * These flags are never read or set within this class.
     */
    var adStartReported: AtomicBoolean = AtomicBoolean(false)
    var firstQuartileReported: AtomicBoolean = AtomicBoolean(false)
    var midQuartileReported: AtomicBoolean = AtomicBoolean(false)
    var thirdQuartileReported: AtomicBoolean = AtomicBoolean(false)
    var adCompleteReported: AtomicBoolean = AtomicBoolean(false)
}
