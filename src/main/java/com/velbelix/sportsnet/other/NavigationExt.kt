package com.velbelix.sportsnet.other

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.navOptions
import com.velbelix.sportsnet.R

/**
 * Back to the main screen, which starts the live stream (and the sign-in first if needed) from its
 * arguments, as it does at launch.
 */
fun navToLiveStream(navController: NavController) {
    // Pops the current main screen and everything above it before pushing a new one, so the back
    // stack holds one main screen built from these arguments.
    navController.navigate(
        R.id.mainFragment,
        bundleOf("startStream" to true, "autoStartLoginFlow" to true),
        navOptions { popUpTo(R.id.mainFragment) { inclusive = true } }
    )
}

/** Opens this app's page in the Play Store app, or on the web when there is no store app. */
fun Context.openAppInPlayStore() {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity Context.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // setData swaps only the URI and keeps the flag. If no browser can open it either, this
        // call throws to the caller.
        startActivity(intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}
