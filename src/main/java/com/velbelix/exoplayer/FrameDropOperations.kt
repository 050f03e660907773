/*
 * Runs a configurable, step-by-step recovery plan for ExoPlayer video frame drops. The object is a
 * process-wide singleton: initialize stores the player hooks and configuration, and
 * frameDropListener must be registered with the player to receive drop reports. Each report is
 * turned into drops per second and compared against the configured sensitivity. After enough
 * reports in a row exceed it, the next FrameDropOperation is taken from the shared
 * FrameDropAlgorithmState. Steps that do not apply are skipped within the same callback, and an
 * emptied step list either restarts the cycle or ends the algorithm with a warning or error.
 */
package com.velbelix.exoplayer

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.quaradex.android.util.TwcLog
import com.quaradex.camp.common.CapFrameRate
import com.quaradex.camp.common.DownshiftUntilLowestBitrate
import com.quaradex.camp.common.Event
import com.quaradex.camp.common.ForceLowerSecurity
import com.quaradex.camp.common.FrameDropAlgorithmConfiguration
import com.quaradex.camp.common.FrameDropOperation
import com.quaradex.camp.common.Sensitivity
import com.quaradex.camp.common.ToggleDecoders
import com.quaradex.camp.common.ToggleDecodersToggleFrameRateCapping

@Suppress("TooManyFunctions")
internal object FrameDropOperations {
    private val log = TwcLog.Logger("FrameDropOperations")
    /**
     * Set only by initialize. Being lateinit, reading any of these before initialize runs throws
     * UninitializedPropertyAccessException, and that includes calling resetState or receiving drop
     * reports.
     */
    private lateinit var drmOperations: PlayerDrmOperations
    private lateinit var frameDropConfig: FrameDropAlgorithmConfiguration
    private lateinit var abrTrackSelector: ExoPlayerTrackSelector
    private lateinit var reinitCurrentMediaItem: () -> Unit
    /**
     * May return null when nothing is playing; every caller substitutes 0 for the missing bitrate
     * or frame rate.
     */
    private lateinit var currentFormat: () -> Format?
    private lateinit var forceL3: () -> Unit
    private lateinit var publishEvent: (event: Event) -> Unit
    private lateinit var publishWarning: (exception: Exception) -> Unit
    private lateinit var publishError: (exception: Exception) -> Unit

    internal fun initialize(
        drmOperations: PlayerDrmOperations,
        config: FrameDropAlgorithmConfiguration,
        trackSelector: ExoPlayerTrackSelector,
        reinitCurrentMedia: () -> Unit,
        getCurrentFormat: () -> Format?,
        forceL3: () -> Unit,
        publishEvent: (event: Event) -> Unit,
        publishWarning: (exception: Exception) -> Unit,
        publishError: (exception: Exception) -> Unit
    ) {
        this.drmOperations = drmOperations
        FrameDropOperations.frameDropConfig = config
        FrameDropOperations.abrTrackSelector = trackSelector
        FrameDropOperations.reinitCurrentMediaItem = reinitCurrentMedia
        FrameDropOperations.currentFormat = getCurrentFormat
        FrameDropOperations.forceL3 = forceL3
        FrameDropOperations.publishEvent = publishEvent
        FrameDropOperations.publishWarning = publishWarning
        // Wrapped so any error published from here first restores counters, decoders and the full
        // step list, then forwards the exception to the caller's handler.
        FrameDropOperations.publishError = {
            resetState()
            publishError(it)
        }
        // Must come after the assignments above because resetState reads frameDropConfig.
        resetState()
    }

    internal val frameDropListener: AnalyticsListener
    /**
     * Single instance shared by every user of this object. The listener mutates its
     * operationsRemaining list in place.
     */
    internal val frameDropState = FrameDropAlgorithmState()

    fun resetState() {
        frameDropState.apply {
            resetCounters()
            // Only restores the decoder flag; unlike repeatOrFinish, no media reload is requested
            // here.
            resetDecoders(frameDropConfig.initStreamWithFallbackDecoders)
            resetOperationsRemaining(frameDropConfig.steps)
        }
    }

    fun getFrameDropLogPrefix(): String {
        // Includes the live DRM security level, so log lines show the level at the time of each
        // drop report.
        return "onDroppedFrames @${drmOperations.getCurrentSecurityLevel()} - "
    }

    private fun getFrameDropLogState(): String {
        return "${drmOperations.getCurrentSecurityLevel()} $frameDropState $frameDropConfig"
    }

    /**
     * These exception objects are only handed to publishError or publishWarning; nothing here
     * throws them.
     */
    fun getExcessiveFrameDropsException() = ExcessiveFrameDropException(
        "Excessive frame drops as defined by algorithm's configuration. ${getFrameDropLogState()}"
    )

    fun getFrameDropFrameRateCappingWarning() =
        FrameDropFrameRateCappingWarning("Excessive frame drops toggled frame rate capping. ${getFrameDropLogState()}")

    fun getFrameDropForceDownShiftWarning() =
        FrameDropDownshiftedWarning("Frame drops forcing downshift. ${getFrameDropLogState()}")

    fun getFrameDropForceDownShiftCompleteWarning() =
        FrameDropDownshiftsCompleteWarning("Frame drops downshifting reached last bitrate. ${getFrameDropLogState()}")

    fun getFrameDropDecodersChangedWarning() =
        FrameDropDecodersChangedWarning("Frame drops attempting to change decoders. ${getFrameDropLogState()}")

    fun getFrameDropForceL3Warning() =
        FrameDropForceL3Warning("Frame drops attempting to force L3. ${getFrameDropLogState()}")

    private fun getFrameDropForceL1Warning() =
        FrameDropForceL1Warning("Frame drops attempting to force L1. ${getFrameDropLogState()}")

    fun getFrameDropRepeatWarning() =
        FrameDropRepeatWarning("Frame drops attempting to repeat cycle. ${getFrameDropLogState()}")

    /**
     * Warning types extend Exception only so they fit the publishWarning and publishError
     * signatures.
     */
    class ExcessiveFrameDropException(message: String) : Exception(message)

    class FrameDropFrameRateCappingWarning(message: String) : Exception(message)

    class FrameDropDownshiftedWarning(message: String) : Exception(message)

    class FrameDropDownshiftsCompleteWarning(message: String) : Exception(message)

    class FrameDropDecodersChangedWarning(message: String) : Exception(message)

    class FrameDropForceL3Warning(message: String) : Exception(message)

    class FrameDropForceL1Warning(message: String) : Exception(message)

    class FrameDropRepeatWarning(message: String) : Exception(message)

    init {
        // Contains all the flow of FrameDropOperations
        frameDropListener = object : AnalyticsListener {

            /**
             * Called by ExoPlayer with the number of video frames dropped over elapsedMs.
             * Publishes a frame drop event and, once the configured sensitivity is exceeded
             * often enough in a row, runs the next step of the frame drop algorithm.
             */
            override fun onDroppedVideoFrames(
                eventTime: AnalyticsListener.EventTime,
                droppedFrames: Int,
                elapsedMs: Long
            ) {
                // For example, 12 dropped frames over 2000 ms gives 12 / 2000 * 1000 = 6.0 drops
                // per second.
                val dropsPerSecond = (droppedFrames.toDouble() / elapsedMs * 1000)

                log.w("${getFrameDropLogPrefix()}count: $droppedFrames, elapsedMs: $elapsedMs, dropPerSec: $dropsPerSecond")

                // Published for every report, even ones below the threshold. The bitrate falls
                // back to 0 when there is no current format.
                publishEvent(
                    Event.EventFrameDrops(
                        currentFormat()?.bitrate ?: 0,
                        droppedFrames,
                        elapsedMs,
                        frameDropState
                    )
                )

                val sensitivity: Sensitivity = frameDropConfig.sensitivity
                // With a minDFPSForStep of 5, the 6.0 above counts as an occurrence, while 4.0
                // resets the counters instead.
                if (dropsPerSecond < sensitivity.minDFPSForStep) {
                    log.d("${getFrameDropLogPrefix()}frames dropped but did not exceed threshold")
                    frameDropState.resetCounters(true)
                } else {
                    frameDropState.frameDropOccurrences++
                    if (frameDropState.frameDropOccurrences >= sensitivity.minConsecutiveDropsForStep) {
                        // Passes the state's own list, so every removal in performNextStep
                        // permanently advances the plan.
                        nextOperation(frameDropState.operationsRemaining)
                    }
                }
            }

            private fun performNextStep(remainingOperations: MutableList<FrameDropOperation>) {
                // first() cannot fail here because nextOperation is the only caller and it checks
                // for an empty list beforehand.
                when (val operation = remainingOperations.first()) {

                    /**
                     * Video quality selection.
                     * Cap the frame rate if it is not capped yet and the current stream is above 30,
                     *  otherwise -> nextOperation
                     */
                    CapFrameRate ->
                        if (abrTrackSelector.parameters.maxVideoFrameRate == Int.MAX_VALUE) {
                            // check if the current stream has a frame rate above 30
                            if (!((currentFormat()?.frameRate ?: 0f) <= 30)) {
                                // The step is consumed after capping; the next step waits for a
                                // new run of qualifying reports.
                                toggleFrameRateCapping()
                                remainingOperations.remove(operation)
                            } else {
                                // A missing format counts as frame rate 0, so the step is skipped
                                // and the following step runs immediately.
                                remainingOperations.remove(operation)
                                nextOperation(remainingOperations)
                            }
                        } else {
                            // Any cap other than Int.MAX_VALUE counts as already capped, so this
                            // step is skipped.
                            remainingOperations.remove(operation)
                            nextOperation(remainingOperations)
                        }

                    /**
                     * DRM security level.
                     * Check if already at L3 -> if so nextOperation()
                     *   else force L3
                     */
                    ForceLowerSecurity ->
                        if (drmOperations.isL3()) {
                            remainingOperations.remove(operation)
                            nextOperation(remainingOperations)
                        } else {
                            // Removed even though forceL3 is only requested here; no later check
                            // confirms the level changed.
                            forceLowerSecurity()
                            remainingOperations.remove(operation)
                        }

                    /**
                     * Step down the stream one bitrate.
                     * Once the lowest bitrate is already selected, reset the max video bitrate
                     *  and drop this operation
                     */
                    DownshiftUntilLowestBitrate ->
                        stepDownOneBitrate {
                            // Runs only when playerDroppingFrames reports the lowest bitrate
                            // already selected. Until then, the step stays at the head of the
                            // list, so each later trigger runs it again.
                            abrTrackSelector.resetMaxVideoBitrate()
                            remainingOperations.remove(operation)
                        }

                    /**
                     * Toggle decoders
                     * Switch between default and fallback decoders and reload the current item.
                     */
                    ToggleDecoders -> {
                        toggleDecoders()
                        remainingOperations.remove(operation)
                    }

                    /**
                     * Toggle decoders and frame rate capping.
                     * Switch between default and fallback decoders, reload the current item
                     *  and toggle frame rate capping.
                     */
                    ToggleDecodersToggleFrameRateCapping -> {
                        toggleDecoders()
                        // Runs after the decoder flip. If CapFrameRate capped the rate earlier,
                        // this removes the cap rather than adding one.
                        toggleFrameRateCapping()
                        remainingOperations.remove(operation)
                    }
                }
                // Runs at every recursion level, including skipped steps, so the next step always
                // needs a fresh run of consecutive occurrences.
                frameDropState.resetCounters(true)
            }

            private fun nextOperation(remainingOperations: MutableList<FrameDropOperation>) {
                if (remainingOperations.isEmpty()) {
                    // An empty list means every configured step of the current cycle has been
                    // used.
                    repeatOrFinish()
                } else {
                    performNextStep(remainingOperations)
                }
            }

            private fun toggleFrameRateCapping() {
                // Int.MAX_VALUE is the uncapped marker; any other value is replaced by it, and 30
                // is used when capping.
                if (abrTrackSelector.parameters.maxVideoFrameRate != Int.MAX_VALUE) {
                    log.d("${getFrameDropLogPrefix()}uncapping frame rate")
                    abrTrackSelector.setMaxFrameRate(Int.MAX_VALUE)
                } else {
                    // A warning is published only when capping, not when uncapping.
                    publishWarning(getFrameDropFrameRateCappingWarning())
                    log.d("${getFrameDropLogPrefix()}capping frame rate")
                    abrTrackSelector.setMaxFrameRate(30)
                }
            }

            private fun toggleDecoders() {
                // Flip between default and fallback decoders, then reload the current item.
                publishWarning(getFrameDropDecodersChangedWarning())
                if (frameDropState.overrideDecoders) {
                    log.d("${getFrameDropLogPrefix()}switching to default decoders")
                    // switch to default decoders
                    frameDropState.overrideDecoders = false
                } else {
                    log.d("${getFrameDropLogPrefix()}switching to fallback decoders")
                    // switch to fallback decoders
                    frameDropState.overrideDecoders = true
                }
                // The reload is requested in both directions of the flip.
                reinitCurrentMediaItem()
            }

            private fun stepDownOneBitrate(onLowestBitrateAlreadySelected: () -> Unit) {
                abrTrackSelector.playerDroppingFrames(currentFormat()?.bitrate ?: 0) { downShifted, newBitrate, lowestAlreadySelected ->
                    when {
                        // downShifted is checked first, so if both flags are true only the
                        // downshift branch runs. If neither is true, nothing happens and the step
                        // remains queued.
                        downShifted -> {
                            publishWarning(getFrameDropForceDownShiftWarning())
                            log.d("${getFrameDropLogPrefix()}downshifting to newBitrate=$newBitrate")
                        }
                        lowestAlreadySelected -> {
                            publishWarning(getFrameDropForceDownShiftCompleteWarning())
                            log.d("${getFrameDropLogPrefix()}downshifts exhausted")
                            onLowestBitrateAlreadySelected()
                        }
                    }
                }
            }

            private fun forceLowerSecurity() {
                publishWarning(getFrameDropForceL3Warning())
                log.d("${getFrameDropLogPrefix()}fall back to L3")
                forceL3()
            }

            private fun repeatOrFinish() {
                // With repeat = 1, the first exhausted cycle moves the count from 0 to 1 and
                // restarts. The second finds 1 < 1 false and ends, so the steps run repeat + 1
                // times in total.
                if (frameDropState.frameDropAlgorithmCyclesCompleted < frameDropConfig.repeat) {
                    with(frameDropState) {
                        publishWarning(getFrameDropRepeatWarning())
                        log.d("${getFrameDropLogPrefix()}repeating cycle")
                        frameDropAlgorithmCyclesCompleted += 1
                        resetCounters(true)
                        // Must be computed before resetDecoders overwrites overrideDecoders.
                        val decodersChanged = overrideDecoders != frameDropConfig.initStreamWithFallbackDecoders
                        resetDecoders(frameDropConfig.initStreamWithFallbackDecoders)
                        if (decodersChanged) {
                            // The reload is skipped when the decoders already match the configured
                            // start, which avoids a needless reinit.
                            reinitCurrentMediaItem()
                        }
                        // Only the step list, counters and decoders are restored. The frame rate
                        // cap, forced security level and bitrate limits stay as the last cycle
                        // left them.
                        resetOperationsRemaining(frameDropConfig.steps)
                    }
                } else {
                    onAlgorithmEnded()
                }
            }

            private fun onAlgorithmEnded() {
                log.d("${getFrameDropLogPrefix()}algorithm ended")
                // A fatal finish goes through the wrapped publishError, which resets state so the
                // algorithm starts over. A non-fatal finish leaves the list empty and the cycle
                // count at its limit, so each later qualifying trigger ends up here again and
                // republishes the warning.
                if (frameDropConfig.fatalErrorOnFinish) {
                    publishError(getExcessiveFrameDropsException())
                } else {
                    publishWarning(getExcessiveFrameDropsException())
                }
            }
        }
    }
}
