/*
 * Keeps the counters, positions and timestamps of one playback and runs a periodic heartbeat for
 * it. startHeartbeatTimer schedules a repeating task on a background timer that pushes
 * heartBeatInterval into publishSubject, where subscribers react to each tick, and
 * stopHeartbeatTimer cancels it. reset clears the per-playback fields and the nested ad model
 * between playbacks. It leaves heartBeatInterval, playListPlaybackId, exitBeforeStartError,
 * publishSubject and the timer untouched, so a running heartbeat survives a reset.
 */
package com.torlelor.asset.quantum.core.model

import com.torlelor.asset.quantum.core.model.message.application.Error
import io.reactivex.subjects.PublishSubject
import java.util.Timer
import java.util.TimerTask

/************************************************************************************
 *
 * Description:  Class for handling heartbeat event
 *
 *************************************************************************************/
class PlaybackModel {

    // complete playback Duration
    var totalContentElapsed: Long? =                null

    // total elapsed time
    var timeElapsed: Long? =                        null

    // content elapsed time
    var contentElapsed: Long? =                     null

    // linear Play Point
    var linearPlayPoint: Long? =                    null

    // Last bitrate used
    var currentBitRateBps: Int? =                   null

    // Max bitrate set for adaptive streaming
    var maxBitrateBps: Int? =                       null

    // Seek operation starting position
    var seekStartPosition: Long? =                  null

    var attemptRestartTimestamp: Long? =            null

    var bufferingStartTimestamp: Long =             0

    var startedTime: Long =                         0

    var pausedTime: Long? =                         null

    var streamUriAcquiredTime: Long? =              null

    var selectedTime: Long? =                       null

    var retryAttempts: Int =                        0

    var totalretrAttempts: Int =                    0

    // heartbeat interval in millis seconds
    var heartBeatInterval: Long =                   60 * 1000

    // heartbeat publish subject
    val publishSubject =                            PublishSubject.create<Long>()

    var playListPlaybackId: String? =               null

    // heartbeat time handler
    private var heartBeatTimer =                    Timer()

    var exitBeforeStartError: Error? =              null

    val ad =                                        AdModel()

    /**
     * Non-nullable fields go back to 0 and nullable ones to null; ad is a val, so it is cleared in
     * place rather than replaced.
     */
    fun reset () {
        selectedTime =                              null
        streamUriAcquiredTime =                     null
        startedTime =                               0
        pausedTime =                                null
        seekStartPosition =                         null
        currentBitRateBps =                         null
        linearPlayPoint =                           null
        contentElapsed =                            null
        timeElapsed =                               null
        totalContentElapsed =                       null
        retryAttempts =                             0
        totalretrAttempts =                         0
        attemptRestartTimestamp =                   null
        maxBitrateBps =                             null
        bufferingStartTimestamp =                   0
        ad.reset()
    }

    /**
     * Method to start the heartbeat.
     */
    fun startHeartbeatTimer() {
        // A cancelled java.util.Timer throws IllegalStateException if scheduled again, so the old
        // one is cancelled and a fresh Timer is created; repeated starts therefore never leave two
        // timers firing.
        heartBeatTimer.cancel()
        heartBeatTimer =                            Timer()
        val timerTask =                             object : TimerTask() {
            override fun run() {
                // This runs on the Timer's own thread, so subscribers receive ticks there unless
                // they switch schedulers.
                publishSubject.onNext(heartBeatInterval)
            }
        }

        // The delay and the period are read once here, so the first tick comes after one interval:
        // with the default 60000 ms, ticks arrive at 60 s, 120 s and so on. A later change to
        // heartBeatInterval alters the value emitted but not the period until the next start.
        heartBeatTimer.scheduleAtFixedRate(timerTask,
            heartBeatInterval,
            heartBeatInterval
        )
    }

    /**
     * Method to stop the heartbeat.
     */
    fun stopHeartbeatTimer() {
        // publishSubject is not completed here, so subscribers stay attached and a later start
        // resumes delivering ticks to them.
        heartBeatTimer.cancel()
    }
}
