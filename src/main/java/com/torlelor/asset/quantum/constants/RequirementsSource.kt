/*
 * Three requirement sources, each exposing its string form through value.
 */
package com.torlelor.asset.quantum.constants

enum class RequirementsSource(val value: String) {
    REMOTE("remote"),
    LOCAL("local"),
    EMBEDDED("embedded")
}
