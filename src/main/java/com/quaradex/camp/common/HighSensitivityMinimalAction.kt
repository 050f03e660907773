/*
 * Preset that lowers both Sensitivity thresholds from Int.MAX_VALUE, with ForceLowerSecurity as
 * its sole step.
 */
package com.quaradex.camp.common

object HighSensitivityMinimalAction: FrameDropAlgorithmConfiguration(sensitivity = Sensitivity(minDFPSForStep = 20, minConsecutiveDropsForStep = 0), steps = listOf(ForceLowerSecurity))
