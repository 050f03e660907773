/*
 * Models a time span in milliseconds with inclusive start and end, and offers tests for overlap
 * and containment plus in-place growth. Each constructor or setter path that assigns a position
 * calls validate, so a start greater than the end raises an IllegalStateException. A no-argument
 * instance starts at 0..0 but uninitialized. Its first assigned position sets both ends, so it
 * collapses to that point rather than stretching from zero.
 */
package com.quaradex.camp.common;

/**
 * Provides overlap and containment methods for intervals defined by startPositionMsec
 * and endPositionMsec.  The user can hold onto a CampInterval and keep updating the startPositionMsec
 * and endPositionMsec if they wish to track position changes spanning an interval.
 */
public class CampInterval {
    private long startPositionMsec = 0;
    private long endPositionMsec = 0;
    /**
     * Stays false until the first setter or expansion runs; while it is false, a setter copies its
     * value to the other end too.
     */
    private boolean initialized = false;

    public CampInterval() {
    }

    public CampInterval(long startPositionMsec, long endPositionMsec) {
        this.startPositionMsec = startPositionMsec;
        this.endPositionMsec = endPositionMsec;
        this.initialized = true;
        this.validate();
    }

    final public long getEndPositionMsec() {
        return endPositionMsec;
    }

    final public void setEndPositionMsec(long endPositionMsec) {
        this.endPositionMsec = endPositionMsec;
        if (! initialized) {
            this.startPositionMsec = endPositionMsec;
            this.initialized = true;
        }
        this.validate();
    }

    final public boolean startsAfterInterval(CampInterval interval) {
        return startPositionMsec > interval.getEndPositionMsec();
    }

    final public long getStartPositionMsec() {
        return startPositionMsec;
    }

    /**
     * On an initialized interval, moving forward requires setting the end first: going from
     * 100..200 to 300..400 by calling this with 300 first throws, because 300 > 200.
     */
    final public void setStartPositionMsec(long startPositionMsec) {
        this.startPositionMsec = startPositionMsec;
        if (! initialized) {
            this.endPositionMsec = startPositionMsec;
            this.initialized = true;
        }
        this.validate();
    }

    final public boolean containsPositionMsec(long positionMsec) {
        return positionMsec >= this.startPositionMsec &&
                positionMsec <= this.endPositionMsec;
    }

    /**
     * Half-open: 0..100 contains 99 but not 100, and a zero-length interval contains nothing.
     */
    final public boolean containsPositionMsecExcludingEnd(long positionMsec) {
        return positionMsec >= this.startPositionMsec &&
                positionMsec < this.endPositionMsec;
    }

    /**
     * Inclusive on both sides, so 0..100 and 100..200 count as overlapping.
     */
    final public boolean overlapsInterval(CampInterval interval) {
        return interval.endPositionMsec >= this.startPositionMsec &&
                interval.startPositionMsec <= this.endPositionMsec;
    }

    final public boolean startsInInterval(CampInterval interval) {
        return interval.containsPositionMsec(this.startPositionMsec);
    }

    final public long getDurationMsec() {
        return endPositionMsec - startPositionMsec;
    }


    /**
     * Both ends must lie strictly inside, so an interval does not strictly contain itself, unlike
     * with containsInterval.
     */
    final public boolean strictlyContainsInterval(CampInterval interval) {
        return interval.startPositionMsec > this.startPositionMsec &&
                interval.endPositionMsec < this.endPositionMsec;
    }

    final public boolean containsInterval(CampInterval interval) {
        return this.startPositionMsec <= interval.startPositionMsec && this.endPositionMsec >= interval.endPositionMsec;
    }

    /**
     * On a fresh instance, expanding to 500 gives 500..500 rather than 0..500, because
     * setEndPositionMsec copies the value to the start; a later expansion to 200 then gives
     * 200..500.
     */
    public void expandToIncludePositionMsec(long positionMsec) {
        if (positionMsec < startPositionMsec) {
            setStartPositionMsec(positionMsec);
        }
        if (positionMsec > endPositionMsec) {
            setEndPositionMsec(positionMsec);
        }
        // Needed when the position equals the current bound, such as 0 on a fresh instance, where
        // neither setter runs.
        initialized = true;
    }

    public void expandToIncludeInterval(CampInterval interval) {
        expandToIncludePositionMsec(interval.getStartPositionMsec());
        expandToIncludePositionMsec(interval.getEndPositionMsec());
    }

    private void validate() {
        if (this.startPositionMsec > this.endPositionMsec) {
            throw new IllegalStateException("startPositionMsec > endPositionMsec " + this.toString());
        }
    }


    @Override
    public String toString() {
        return "CampInterval{" + startPositionMsec + "=" + CampUtil.INSTANCE.formatPositionMsec(startPositionMsec) +
                ", " + endPositionMsec + "=" + CampUtil.INSTANCE.formatPositionMsec(endPositionMsec) + '}';
    }

}
