/*
 * Four render statuses, each exposing its string form through value.
 */
package com.torlelor.asset.quantum.constants

enum class RenderStatus(val value: String) {
    PARTIAL("partial"),
    COMPLETE("complete"),
    TIMEOUT("timeout"),
    NO_RENDER("noRender")
}
