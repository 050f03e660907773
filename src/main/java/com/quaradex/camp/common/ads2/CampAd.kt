/*
 * A single ad inside a break, which tags each event added to it with itself before the inherited
 * list stores it.
 */
package com.quaradex.camp.common.ads2

class CampAd : CampAdEventList() {
    var adIndex = 0
    var adId: String? = null
    var adTitle: String? = null
    var adBreak: CampAdBreak? = null
    override fun addAdEvent(adEvent: CampAdEvent) {
        // The owner is set first, so the event is stored already linked.
        adEvent.setAd(this)
        super.addAdEvent(adEvent)
    }

    override fun toString(): String {
        return "CampAd{" +
                ", adIndex=" + adIndex +
                ", getAdEventCount()=" + adEventCount +
                "} " + super.toString()
    }
}
