package com.velbelix.lib.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.text.Spannable
import android.text.SpannableString
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import kotlin.math.roundToInt

fun dpToPx(context: Context, dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()

fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

fun Fragment.dpToPx(dp: Int): Int = dpToPx(requireContext(), dp)

/**
 * For example, 300px at density 2.0 gives 150dp.
 */
fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()

/**
 * Fades the view out, then makes it INVISIBLE (GONE is left to callers that switch a view off) and
 * calls [onFinished].
 */
fun animateHide(view: View, onFinished: () -> Unit = {}) {
    // Cancelling a running animation skips its end action, so an earlier hide's onFinished does
    // not run.
    view.animate().cancel()
    view.animate()
        .alpha(0f)
        .withEndAction {
            view.visibility = View.INVISIBLE
            onFinished()
        }
        .start()
}

/**
 * The activity the view's context belongs to, through any context wrappers; null if none.
 */
fun getActivity(view: View): Activity? {
    var context: Context? = view.context
    // Ends with null once the chain reaches a context that is not a wrapper.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

fun View.requireActivity(): Activity =
    getActivity(this) ?: throw IllegalStateException("View $this is not attached to an activity")

/**
 * The image-size suffix appended to a cloud image URL, picked by the screen density.
 */
fun getCloudImageExtension(resources: Resources): String {
    val density = resources.displayMetrics.densityDpi
    // For example, densityDpi 420 is above XHIGH (320) but within XXHIGH (480), giving
    // ".xxhdpi.png".
    val bucket = when {
        density <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
        density <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
        density <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
        density <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
        else -> "xxxhdpi"
    }
    return ".$bucket.png"
}

fun Spannable.getUrlSpans(): Array<URLSpan> = getSpans(0, length, URLSpan::class.java)

/**
 * Puts [new] where [old] was, with the same start, end and flags.
 */
fun SpannableString.replace(old: URLSpan, new: URLSpan) {
    val start = getSpanStart(old)
    val end = getSpanEnd(old)
    val flags = getSpanFlags(old)
    // Start, end and flags are read first, because once the span is removed they are no longer
    // available.
    removeSpan(old)
    setSpan(new, start, end, flags)
}
