package com.quaradex.camp.common

import android.os.CountDownTimer

/**
 * Convenience function to construct and start a [CountDown].
 */
fun countDown(millis: Long, onCountDown: () -> Unit): CountDown {
    return CountDown(millis, onCountDown).apply {
        start()
    }
}

/**
 * A count down class based in millisecond.
 * Call [start] to begin the count down.
 * You can use [countDown] function for convenience.
 */
class CountDown(
    var millisUntilFinished: Long,
    val onFinish: () -> Unit
) {

    /**
     * Replaced on each start() call. Only the latest timer can be stopped.
     */
    private var timer: CountDownTimer? = null

    /**
     * Volatile because cancel() is not synchronized and onFinish may read the flag from a
     * different thread.
     */
    @Volatile
    private var isCanceled = false

    @Synchronized
    fun stop() {
        timer?.cancel()
    }

    /**
     * Call it only if you don't use it anymore,
     * Once this instance is canceled, it would be impossible to re-used it again.
     */
    fun cancel() {
        isCanceled = true
        stop()
    }

    @Synchronized
    fun start() {
        // Zero or a negative remaining time starts nothing, and onFinish never fires.
        if (millisUntilFinished > 0) {

            timer = object : CountDownTimer(millisUntilFinished, TICK_INTERVAL) {
                override fun onTick(millisUntilFinished: Long) {
                    // Keeps the remaining time current, so a stop() followed by start() resumes
                    // from roughly where it left off, to within TICK_INTERVAL.
                    this@CountDown.millisUntilFinished = millisUntilFinished
                }

                override fun onFinish() {
                    this@CountDown.millisUntilFinished = 0
                    if (!isCanceled) {
                        this@CountDown.onFinish()
                    }
                }
            }

            timer?.start()
        }
    }

    companion object {
        private const val TICK_INTERVAL: Long = 10
    }
}
