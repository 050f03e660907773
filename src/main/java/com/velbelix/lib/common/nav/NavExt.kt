/*
 * Gives Kotlin and Java callers several ways to reach a fragment's NavController, and opens system
 * screens from a Context. FLAG_ACTIVITY_NEW_TASK is added when that context is not an Activity,
 * which Android needs to start an activity from outside one.
 */
package com.velbelix.lib.common.nav

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController

fun Fragment.getNavController(): NavController = findNavController()

/**
 * The JvmName keeps this from clashing in Java with the extension above, which has the same JVM
 * signature.
 */
@JvmName("getNavControllerOf")
fun getNavController(fragment: Fragment): NavController = fragment.findNavController()

val Fragment.navController: NavController
    @JvmName("navControllerOf") get() = findNavController()

/**
 * Leaves the current destination (reached by the notifications deep link) and opens the system
 * notification settings of this app.
 */
fun NavController.navToNotificationSettings(context: Context) {
    popBackStack()
    // Android O and later open the app's own notification settings, and earlier versions fall back
    // to the app details screen.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    }
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * Opens the URL in the browser.
 */
fun Context.openWebUrl(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
