package com.torlelor.asset.quantum.core.utils

import com.torlelor.asset.quantum.os.TimeProvider
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class RateLimiter(private val maxPermits: Int, private val timeUnit: TimeUnit, private val time: TimeProvider) {
    private var lastRefillTime: Long = time.realTimeMillis()
    private val tokens: AtomicInteger = AtomicInteger(maxPermits)

    /**
     * Try to acquire request from rate limiter
     */
    fun tryAcquire(): Boolean = synchronized(this) {
        refill()
        // The bucket starts full, so up to maxPermits calls can succeed in a row.
        if (tokens.get() == 0) {
            return false
        }

        tokens.getAndDecrement()
        return true
    }

    /**
     * Add tokens based on elapsed time
     */
    private fun refill() {
        val now: Long = time.realTimeMillis()
        val timeElapsed: Double = (now - lastRefillTime) * 1_000_000.0 / timeUnit.toNanos(1)
        // Tokens come back at maxPermits per timeUnit; e.g. 10 permits per second after
        // 0.35 s adds 3.
        val tokensToAdd: Int = (timeElapsed * maxPermits).toInt()

        // Add tokens to the bucket up to the maximum capacity
        if (tokensToAdd > 0) {
            tokens.set(minOf(tokens.get() + tokensToAdd, maxPermits))
            lastRefillTime = now
        }
    }

    fun getMaxRate(): Int = maxPermits

}
