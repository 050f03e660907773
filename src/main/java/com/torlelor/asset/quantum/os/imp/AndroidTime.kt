/*
 * Supplies three clocks: wall-clock milliseconds, milliseconds since boot, and a nanosecond
 * counter for measuring intervals.
 */
package com.torlelor.asset.quantum.os.imp

import android.os.SystemClock
import com.torlelor.asset.quantum.os.TimeProvider

class AndroidTime : TimeProvider {

    override fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * Counts time since boot, including deep sleep, and does not move when the user changes the
     * wall clock.
     */
    override fun realTimeMillis(): Long = SystemClock.elapsedRealtime()

    override fun nanoTime(): Long = System.nanoTime()

}
