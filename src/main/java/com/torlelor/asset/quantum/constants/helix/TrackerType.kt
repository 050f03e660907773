/*
 * Maps each tracker constant to a string value whose capitalization differs per constant.
 */
package com.torlelor.asset.quantum.constants.helix

enum class TrackerType(val value: String) {
    VENONA("Venona"), RTCCA("RTCCA"), ADOBE("Adobe"), TEALIUM("Tealium")
}
