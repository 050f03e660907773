/*
 * Keeps ad events in insertion order and widens the inherited interval to cover each added event's
 * position; subclasses override adding to tag events first.
 */
package com.quaradex.camp.common.ads2

import com.quaradex.camp.common.CampInterval

open class CampAdEventList : CampInterval() {
    private val adEvents: MutableList<CampAdEvent> = ArrayList()
    internal val adEventCount: Int
        get() = adEvents.size

    open fun addAdEvent(adEvent: CampAdEvent) {
        adEvents.add(adEvent)
        expandToIncludePositionMsec(adEvent.positionMsec)
    }

    /**
     * Clears flags only; events and interval stay.
     */
    open fun resetReported() {
        for (adEvent in adEvents) {
            adEvent.isReported = false
        }
    }

    override fun toString(): String {
        return "CampAdEventList{" +
                "getAdEventCount()=" + adEventCount +
                "} " + super.toString()
    }
}
