/*
 * Android helpers for merging bundles and reaching an activity's private preferences.
 */
package com.velbelix.lib.common

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

/**
 * Copies the bundles in order and skips nulls; a later bundle's key overwrites the same key from
 * an earlier one.
 */
fun Bundle(vararg bundles: Bundle?): Bundle {
    return Bundle().apply {
        bundles.forEach {
            it?.apply(::putAll)
        }
    }
}

val Activity.preferences: SharedPreferences
    inline get() = getPreferences(Context.MODE_PRIVATE)
