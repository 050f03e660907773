@file:JvmName("MainActivityKt")

package com.velbelix.sportsnet

import androidx.fragment.app.Fragment

/**
 * The hosting activity of this fragment as [MainActivity].
 */
val Fragment.mainActivity: MainActivity get() = requireActivity() as MainActivity
