/*
 * Supplies wall-clock, nanosecond and real-time clock readings, so they can be swapped for fixed
 * values.
 */
package com.torlelor.asset.quantum.os

interface TimeProvider {

    fun currentTimeMillis(): Long

    fun nanoTime(): Long

    fun realTimeMillis(): Long
}
