/*
 * Open base for frame-drop algorithms, combining decoder and tunneling flags, a Sensitivity
 * threshold pair, an ordered list of steps and a repeat count; None and
 * HighSensitivityMinimalAction are preset singleton subclasses.
 */
package com.quaradex.camp.common

open class FrameDropAlgorithmConfiguration(
    val initStreamWithFallbackDecoders: Boolean = false,
    val enableMultiThreadedCodecOperations: Boolean = false,
    val enableAudioTunneling: Boolean = false,
    val sensitivity: Sensitivity = Sensitivity(),
    val steps: List<FrameDropOperation> = emptyList(),
    val repeat: Int = 0,
    val fatalErrorOnFinish: Boolean = false
) {
    /**
     * Output leaves out the codec-threading, tunneling and fatal-error flags.
     */
    override fun toString(): String {
        return "FrameDropAlgorithmConfiguration(initStreamWithFallbackDecoders= ${this.initStreamWithFallbackDecoders}sensitivity=$sensitivity operations=$steps repeat=$repeat)"
    }
}
