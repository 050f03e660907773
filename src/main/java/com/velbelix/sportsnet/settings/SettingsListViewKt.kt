/*
 * Converts dp to pixels with the layout's own context; the Int form turns the value into a Float
 * first.
 */
@file:JvmName("SettingsListViewKt")

package com.velbelix.sportsnet.settings

import androidx.constraintlayout.widget.ConstraintLayout

import com.velbelix.lib.common.dpToPx

fun ConstraintLayout.dpToPx(dp: Int) = dpToPx(context, dp.toFloat())

fun ConstraintLayout.dpToPx(dp: Float) = dpToPx(context, dp)
