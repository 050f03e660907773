/*
 * Accessibility helpers that detect an active spoken-feedback service, mark a view as a heading,
 * and test content-change flags on an event.
 */
package com.velbelix.lib.common

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

import androidx.core.view.ViewCompat

fun Context.isScreenReaderOn(): Boolean {
    val manager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    // Only services that give spoken feedback count, so other enabled services leave the result
    // false.
    val enabledServiceList =
        manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)

    return enabledServiceList.isNotEmpty()
}

fun View.setAsAccessibilityHeading(){
    ViewCompat.setAccessibilityHeading(this, true)
}

/**
 * True only when every bit of changeType is set. For example, 0b0100 against 0b0101 gives true,
 * and a changeType of 0 always gives true.
 */
fun AccessibilityEvent.hasContentChangeType(changeType: Int): Boolean =
    changeType and contentChangeTypes == changeType
