/*
 * Groups ads into a break in insertion order, widening the break's interval to cover each ad and
 * stamping each ad with a back-reference and sequential index. Resetting clears reported flags on
 * the break's own events and on every ad's.
 */
package com.quaradex.camp.common.ads2

class CampAdBreak(vararg ads: CampAd) : CampAdEventList() {
    private val ads: MutableList<CampAd> = ArrayList()
    var adBreakIndex = 0
    private var adIndex = 0

    init {
        addAds(*ads)
    }

    private val adCount: Int
        get() = ads.size

    fun addAd(ad: CampAd) {
        expandToIncludeInterval(ad)
        ad.adBreak = this
        // The first ad gets 0, so three constructor ads get 0, 1 and 2.
        ad.adIndex = adIndex++
        ads.add(ad)
    }

    private fun addAds(vararg ads: CampAd) {
        for (ad in ads) {
            addAd(ad)
        }
    }

    override fun addAdEvent(adEvent: CampAdEvent) {
        // Tags the event with this break before storing it.
        adEvent.setAdBreak(this)
        super.addAdEvent(adEvent)
    }

    fun getAd(index: Int): CampAd {
        return ads[index]
    }

    fun getAdAtPositionMsec(positionMsec: Long): CampAd? {
        // Returns the first matching ad in insertion order, or null.
        for (ad in ads) {
            if (ad.containsPositionMsecExcludingEnd(positionMsec)) {
                return ad
            }
        }
        return null
    }

    fun getNumOfAds(): Int {
        return adCount
    }

    override fun resetReported() {
        super.resetReported()
        for (ad in ads) {
            ad.resetReported()
        }
    }

    override fun toString(): String {
        return "CampAdBreak{" +
                "adBreakIndex=" + adBreakIndex +
                " getAdCount()=" + adCount +
                ", adIndex=" + adIndex +
                "} " + super.toString()
    }
}
