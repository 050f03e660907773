/*
 * Turns raw sensor angles from OrientationEventListener into requested screen orientations for the
 * activity, and reports through orientationChangeListener whenever the device moves between
 * portrait and landscape. lockLandscape and lockPortrait pin the activity to one axis, and while a
 * lock holds, readings on the other axis are ignored. The first reading on the locked axis clears
 * the lock, so it lasts only until the device is physically turned to match. Callbacks arrive only
 * after the inherited enable() is called.
 */
package com.velbelix.lib.common.presentation

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener
import kotlin.math.abs

class OrientationLockListener(
    val activity: Activity,
    var orientationChangeListener: (Boolean) -> Unit = {}
) : OrientationEventListener(activity) {

    companion object {
        /**
         * The snapping test is strict, so an angle exactly 15 degrees off is not snapped: 105
         * gives -1 and is ignored, while 104 snaps to 90.
         */
        private const val ROT_THRESHOLD = 15
        private const val ROT_0 = 0
        private const val ROT_90 = 90
        private const val ROT_180 = 180
        private const val ROT_270 = 270
    }

    // This is null until the first snapped reading, so that first reading always fires the
    // callback, whichever axis it is on.
    private var previouslyLandscape: Boolean? = null

    private var orientationLockedLandscape: Boolean = false
    private var orientationLockedPortrait: Boolean = false
    // Sensor landscape lets either landscape side show, and the flag makes onOrientationChanged
    // skip the 0 and 180 readings until a landscape angle arrives.
    fun lockLandscape() {
        activity.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        orientationLockedLandscape = true
        orientationLockedPortrait = false
    }

    fun lockPortrait() {
        activity.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        orientationLockedLandscape = false
        orientationLockedPortrait = true
    }

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return
        }

        // Snap the sensor angle to the nearest right angle, or -1 when it is not close to one
        val rot = when {
            // The second test catches angles just below a full turn: for 350, abs(350 - 360) = 10,
            // which snaps to ROT_0.
            abs(orientation - ROT_0) < ROT_THRESHOLD || abs(orientation - (ROT_0 + 360)) < ROT_THRESHOLD -> ROT_0
            abs(orientation - ROT_90) < ROT_THRESHOLD -> ROT_90
            abs(orientation - ROT_180) < ROT_THRESHOLD -> ROT_180
            abs(orientation - ROT_270) < ROT_THRESHOLD -> ROT_270
            else -> -1
        }

        // A rot of -1 matches no branch, so angles such as 45 leave the orientation, the lock
        // flags and the callback unchanged.
        when(rot) {
            ROT_90 -> {
                if (!orientationLockedPortrait) {
                    activity.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    orientationLockedLandscape = false
                    // This reports true only on a change from portrait or unknown, so a move from
                    // 90 to 270 turns the screen without a second callback.
                    if (previouslyLandscape == null || previouslyLandscape == false) {
                        orientationChangeListener(true)
                    }
                    previouslyLandscape = true
                }
            }
            ROT_180 -> {
                if (!orientationLockedLandscape) {
                    activity.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    orientationLockedPortrait = false
                    if (previouslyLandscape == null || previouslyLandscape == true) {
                        orientationChangeListener(false)
                    }
                    previouslyLandscape = false
                }
            }
            ROT_270 -> {
                if (!orientationLockedPortrait) {
                    activity.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    orientationLockedLandscape = false
                    if (previouslyLandscape == null || previouslyLandscape == false) {
                        orientationChangeListener(true)
                    }
                    previouslyLandscape = true
                }
            }
            ROT_0 -> {
                if (!orientationLockedLandscape) {
                    activity.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    orientationLockedPortrait = false
                    if (previouslyLandscape == null || previouslyLandscape == true) {
                        orientationChangeListener(false)
                    }
                    previouslyLandscape = false
                }
            }
        }
    }
}
