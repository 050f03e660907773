@file:JvmName("DeepLinkExtKt")

package com.velbelix.lib.common.nav

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.NavController

/**
 * The deep link extra data key.
 */
const val KEY_DEEP_LINK = "deep_link"
const val KEY_NOTIFICATION_DEEP_LINK = "click_action"

/**
 * Precedence is the intent data, then the deep_link extra, then the notification click_action
 * extra; null when none is present.
 */
fun Intent.getDeepLinkExternal(): Uri? {
    val deepLink = data ?: (extras?.getString(KEY_DEEP_LINK)?.let { Uri.parse(it) })
    val notificationDeepLink = extras?.getString(KEY_NOTIFICATION_DEEP_LINK)?.let { Uri.parse(it) }
    return deepLink ?: notificationDeepLink
}

/**
 * Get the deep link from the bundle or the internal and external deep links from the intent extras
 * such as push notifications.
 * @return a [Uri] or `null` if not found.
 */
fun Fragment.getDeepLink(): Uri? {
    // Without arguments neither the navigation extras nor the deep link intent can be found.
    if (arguments == null) return null
    val dataNonNull = arguments?.getBundle(NavRouter.KEY_NAV_EXTRAS)
    val deepLinkFromFragment = dataNonNull?.getParcelable<Uri>(KEY_DEEP_LINK)
    val deepLinkIntent = arguments?.get(NavController.KEY_DEEP_LINK_INTENT) as? Intent
    // A deep link passed through navigation extras wins over the one carried by the launching
    // intent.
    return deepLinkFromFragment ?: deepLinkIntent?.getDeepLinkExternal()
}

/**
 * Reset the stack with the provided deep link.
 */
fun NavController.resetStackWithDeepLink(deepLink: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, deepLink)
    // Clearing the task and starting a new one makes handleDeepLink rebuild the back stack from
    // the deep link instead of adding onto the current one.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    handleDeepLink(intent)
}

/**
 * Return `true` if the intent comes from a push notification message.
 * @return Boolean
 */
fun Intent.isFromPushNotification(): Boolean {
    // Only the presence of the google.message_id extra is checked, not its value.
    val isFromPushNotification = extras?.containsKey("google.message_id") ?: false
    return isFromPushNotification
}
