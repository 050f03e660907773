/*
 * Preset using every default: no steps, repeat 0 and maximal Sensitivity thresholds.
 */
package com.quaradex.camp.common

object None: FrameDropAlgorithmConfiguration()
