/*
 * Sends dropped-frame reports straight to FrameDropOperations' listener and follows the algorithm
 * through its steps. The configured steps are: cap the frame rate, force L3, then toggle decoders.
 * The algorithm repeats once and ends with a fatal error. A step fires after two reports in a row
 * of at least 10 dropped frames per second. The lambdas passed to initialize record every reload,
 * forced L3, event, warning and error, so the test can check each effect against the algorithm's
 * shared frameDropState.
 */
package com.velbelix.exoplayer

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.quaradex.camp.common.CapFrameRate
import com.quaradex.camp.common.Event
import com.quaradex.camp.common.ExoPlayerConfiguration
import com.quaradex.camp.common.ForceLowerSecurity
import com.quaradex.camp.common.FrameDropAlgorithmConfiguration
import com.quaradex.camp.common.Sensitivity
import com.quaradex.camp.common.ToggleDecoders
import com.velbelix.exoplayer.FrameDropOperations.ExcessiveFrameDropException
import com.velbelix.exoplayer.FrameDropOperations.FrameDropDecodersChangedWarning
import com.velbelix.exoplayer.FrameDropOperations.FrameDropForceL3Warning
import com.velbelix.exoplayer.FrameDropOperations.FrameDropFrameRateCappingWarning
import com.velbelix.exoplayer.FrameDropOperations.FrameDropRepeatWarning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FrameDropOperationsTest {

    @Test
    fun runsItsStepsInOrderRepeatsAndEndsWithTheConfiguredError() {
        val player = ExoCampPlayerV2(RuntimeEnvironment.getApplication(), ExoPlayerConfiguration())
        // The frame-rate cap is written into this selector's parameters, which is where the test
        // reads it back.
        val selector = ExoPlayerTrackSelector(player.drmOperations, null, AdaptiveTrackSelection.Factory())
        val events = mutableListOf<Event>()
        val warnings = mutableListOf<Exception>()
        val errors = mutableListOf<Exception>()
        var reloads = 0
        var forcedL3 = 0
        val config = FrameDropAlgorithmConfiguration(sensitivity = Sensitivity(minDFPSForStep = 10, minConsecutiveDropsForStep = 2),
                steps = listOf(CapFrameRate, ForceLowerSecurity, ToggleDecoders), repeat = 1, fatalErrorOnFinish = true)
        // The current-format callback always returns this 60 fps format.
        val format = Format.Builder().setFrameRate(60f).setPeakBitrate(800_000).build()
        FrameDropOperations.initialize(player.drmOperations, config, selector, { reloads++ }, { format }, { forcedL3++ },
                { events.add(it) }, { warnings.add(it) }, { errors.add(it) })
        // Every report uses the same empty EventTime, whose fields are not under test here.
        val time = AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0)
        val state = FrameDropOperations.frameDropState
        // Each count is reported over 1000 ms, so the count itself is the rate per second compared
        // with minDFPSForStep. For example, drops(50, 5, 50) counts 1, resets on the 5, then
        // counts 1 again. So the single drops(50) that follows makes two in a row.
        fun drops(vararg perSecond: Int) = perSecond.forEach { FrameDropOperations.frameDropListener.onDroppedVideoFrames(time, it, 1000) }

        drops(50, 5, 50)                    // a report under the threshold breaks the run
        // Int.MAX_VALUE is the selector's default, meaning no frame-rate cap has been set yet.
        assertEquals(Int.MAX_VALUE, selector.parameters.maxVideoFrameRate)
        drops(50)                           // 1st step: cap the 60 fps stream at 30
        assertEquals(30, selector.parameters.maxVideoFrameRate)
        drops(50, 50)                       // 2nd: force L3
        assertEquals(1, forcedL3)
        drops(50, 50)                       // 3rd: fallback decoders, item reloaded
        assertTrue(state.overrideDecoders)
        assertEquals(1, reloads)
        drops(50, 50)                       // steps used up: one repeat, decoders back to the configured ones, item reloaded
        assertEquals(1, state.frameDropAlgorithmCyclesCompleted)
        assertEquals(false, state.overrideDecoders)
        assertEquals(2, reloads)
        drops(50, 50, 50, 50, 50, 50)       // frame rate already capped (skipped), L3, decoders, then the end
        assertEquals(2, forcedL3)
        assertEquals(3, reloads)
        // The steps after the repeat raise no capping warning, because capping is skipped when the
        // rate is already capped.
        assertEquals(listOf(FrameDropFrameRateCappingWarning::class, FrameDropForceL3Warning::class, FrameDropDecodersChangedWarning::class,
                FrameDropRepeatWarning::class, FrameDropForceL3Warning::class, FrameDropDecodersChangedWarning::class), warnings.map { it::class })
        assertTrue(errors.single() is ExcessiveFrameDropException)
        assertEquals(0, state.frameDropAlgorithmCyclesCompleted)      // the fatal end resets the algorithm
        // One event per report: 3 + 1 + 2 + 2 + 2 + 6 = 16.
        assertEquals(16, events.filterIsInstance<Event.EventFrameDrops>().size)
        player.release()
    }
}
