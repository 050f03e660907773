package com.velbelix.exoplayer

import com.quaradex.camp.common.FrameDropOperation

/**
 * Running state of the frame-drop algorithm: the consecutive over-threshold reports, completed
 * cycles, whether fallback decoders are in use, and the steps still to run.
 */
class FrameDropAlgorithmState {
    /**
     * Reports over the threshold in a row; resetCounters zeroes it, with or without the cycles.
     */
    var frameDropOccurrences = 0
    var frameDropAlgorithmCyclesCompleted = 0
    var overrideDecoders = false
    val operationsRemaining: MutableList<FrameDropOperation> = mutableListOf()

    /** Zeroes the occurrences and, unless [keepCycles], the completed cycles too. */
    fun resetCounters(keepCycles: Boolean = false) {
        frameDropOccurrences = 0
        if (!keepCycles) {
            frameDropAlgorithmCyclesCompleted = 0
        }
    }

    fun resetDecoders(initWithFallback: Boolean) {
        // True starts with the fallback decoders already in use.
        overrideDecoders = initWithFallback
    }

    fun resetOperationsRemaining(steps: List<FrameDropOperation>) {
        // Copies the steps, so later changes to the caller's list do not reach this state.
        operationsRemaining.clear()
        operationsRemaining.addAll(steps)
    }

    override fun toString(): String {
        return "FrameDropAlgorithmState(frameDropOccurrences=$frameDropOccurrences, cyclesCompleted=$frameDropAlgorithmCyclesCompleted, overrideDecoders=$overrideDecoders, operationsRemaining=$operationsRemaining)"
    }
}
