/*
 * Adds ad breaks to the player and answers every ad-aware query from getAdBreaks alone. These
 * queries cover lookups by index or position, snapping a position back to the start of a break,
 * and converting between stream positions and entertainment positions, which leave out ad time.
 * Only getAdBreaks has to be implemented, and resetAdReporting does nothing by default.
 */
package com.quaradex.camp.common

import com.quaradex.camp.common.ads2.CampAdBreak

interface CampPlayerWithAds: CampPlayer {
    fun getAdBreaks(): List<CampAdBreak>

    fun getAdBreak(index: Int): CampAdBreak =
            getAdBreaks()[index]

    /**
     * does not mean ad that contains position
     */
    fun getAdBreakForPosition(positionMsec: Long): CampAdBreak? {
        return getAdBreaks().firstOrNull { it.getAdAtPositionMsec(positionMsec) != null }
    }

    fun getAdBreakCount(): Int =
            getAdBreaks().size

    fun getStartPositionOfLastAdBreakInInterval(startPositionMsec: Long, endPositionMsec: Long): Long {
        if (endPositionMsec < startPositionMsec) {
            return endPositionMsec
        }

        // Searching from the end returns the start of the last break in list order that lies fully
        // inside the range; with breaks 10000–40000 and 100000–130000 and range 0–120000, it
        // returns 10000.
        return getAdBreaks().asReversed().find { it.startPositionMsec >= startPositionMsec
                && it.endPositionMsec <= endPositionMsec }?.startPositionMsec ?: endPositionMsec
    }

    fun getPositionPriorToAdBreakContainingPosition(positionMsec: Long): Long {
        if (getAdBreaks().isEmpty()) {
            return positionMsec
        }

        val adBreak = getAdBreakForPosition(positionMsec)
        return adBreak?.startPositionMsec ?: positionMsec
    }

    /**
     * Walks the breaks in list order, adding each break's length until the running position falls
     * before a break; with the breaks above, 50000 becomes 80000 and stops before 100000.
     */
    fun entertainmentPositionToPosition(entertainmentPositionMsec: Long): Long {
        var position = entertainmentPositionMsec
        getAdBreaks().forEach { ad ->
            // entertainment position before ad
            if (position < ad.startPositionMsec) {
                return position
            }
            position += ad.endPositionMsec - ad.startPositionMsec
        }
        return position
    }

    fun positionToEntertainmentPosition(positionMsec: Long): Long {
        var previousAdBreak = CampAdBreak()

        var entertainmentPositionMsec = 0L
        for (ad in getAdBreaks()) {
            // position lies before this ad break
            if (positionMsec < ad.startPositionMsec) {
                break
            }
            // Adds the content gap from the end of the previous break to the start of this one;
            // the first gap is measured from a default-constructed break's end.
            entertainmentPositionMsec += ad.startPositionMsec - previousAdBreak.endPositionMsec

            if (positionMsec <= ad.endPositionMsec) {
                // no entertainment time from our position until end of ad
                return entertainmentPositionMsec
            }
            previousAdBreak = ad
        }

        entertainmentPositionMsec += positionMsec - previousAdBreak.endPositionMsec
        return entertainmentPositionMsec
    }

    fun isCurrentPositionInAdBreak(): Boolean {
        return isPositionInAdBreak(positionMsec)
    }

    fun isPositionInAdBreak(positionMsec: Long): Boolean {
        return getAdBreakForPosition(positionMsec) != null
    }

    fun resetAdReporting() { }

}
