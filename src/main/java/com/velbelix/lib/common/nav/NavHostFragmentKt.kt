/*
 * Overloads that navigate to a deep link and wrap a Bundle in NavRouter.Extras, so the host's
 * NavRouter can put it into the destination's arguments.
 */
@file:JvmName("NavHostFragmentKt")

package com.velbelix.lib.common.nav

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavOptions

fun NavController.navigate(deepLink: Uri, navOptions: NavOptions, extras: Bundle) {
    navigate(deepLink, navOptions, NavRouter.Extras(extras))
}

fun NavController.navigate(deepLink: Uri, extras: Bundle) {
    navigate(deepLink, null, NavRouter.Extras(extras))
}

/**
 * The options lambda runs once, before navigation.
 */
inline fun NavController.navigate(deepLink: Uri, extras: Bundle, navOptions: () -> NavOptions?) {
    navigate(deepLink, navOptions(), NavRouter.Extras(extras))
}
