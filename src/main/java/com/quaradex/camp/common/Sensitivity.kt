/*
 * Frame-drop step thresholds that default to Int.MAX_VALUE, the highest value an Int allows.
 */
package com.quaradex.camp.common

data class Sensitivity(
    val minDFPSForStep: Int = Int.MAX_VALUE,
    val minConsecutiveDropsForStep: Int = Int.MAX_VALUE
)
