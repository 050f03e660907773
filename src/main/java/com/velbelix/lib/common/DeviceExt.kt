package com.velbelix.lib.common

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.content.res.Resources
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import com.jaredrummler.android.device.DeviceName
import com.velbelix.sportsnet.R
import timber.log.Timber

/**
 * Evaluated once when the file's class is first loaded, so files that appear later are not seen
 * until this is reassigned.
 */
var isRootedDevice = isRooted()

const val ASPECT_RATIO_16_BY_9 = 16.0 / 9.0

/**
 * Checks if the device is a tablet or a phone.
 */
val Resources.isTablet
    get() = getBoolean(R.bool.isTablet)

val Resources.isNotTablet
    get() = !isTablet

/**
 * Gets the name of the current device.
 */
fun Context.getDeviceName(): String {
    val deviceInfo = DeviceName.getDeviceInfo(this)
    // Joins name and model with a colon, for example "Pixel 4:G020I".
    return "${deviceInfo.name}:${deviceInfo.model}"
}

/**
 * Checks if the user allows this app to show notifications.
 */
fun Context.areNotificationsEnabled(): Boolean {
    return NotificationManagerCompat.from(this).areNotificationsEnabled()
}

/**
 * Returns `true` if the device is signed with test keys or any of the known paths associated with
 * rooted device files on the device file system are found.
 */
fun isRooted(): Boolean {
    return isDeviceRooted()
}

/**
 * Returns `true` if the device is screen mirroring.
 */
fun Context.isScreenMirroring(): Boolean {
    val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val allDisplays = dm.displays
    // More than one display alone is not enough; a presentation-category display must also exist
    // for this to return true.
    return (allDisplays?.size ?: 0) > 1 && dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).isNotEmpty()
}

/**
 * Returns `true` if the device is signed with test keys or any of the known paths associated with
 * rooted device files on the device file system are found.
 */
fun isDeviceRooted(): Boolean {
    // File search runs first and the test-key check only when no file was found.
    return (
            SpectrumDeviceIntegrity().findFiles().isNotEmpty() ||
                    SpectrumDeviceIntegrity().isDeviceSignedWithTestKeys()
            )
}

/**
 * Kicks off an asynchronous request for device info.
 */
fun Context.asyncGetDeviceInfo() {
    // The result is only logged; nothing is returned to the caller.
    DeviceName.with(this).request(object : DeviceName.Callback {
        override fun onFinished(info: DeviceName.DeviceInfo, error: Exception?) {
            Timber.d("DeviceInfo: %s ; %s", info.name, info.model)
        }
    })
}

/**
 * Provider is always sent, as an empty value when null, while the analytics id is added only when
 * mid is non-null.
 */
fun Uri.addDeviceInfoQueryParams(
    context: Context,
    appVersion: String,
    provider: String?,
    userScore: Int,
    mid: String?
): Uri =
    this
        .buildUpon()
        .appendQueryParameter("appversion", appVersion)
        .appendQueryParameter("platform", "android")
        .appendQueryParameter("osversion", Build.VERSION.RELEASE)
        .appendQueryParameter("devicetype", context.getDeviceName())
        .appendQueryParameter("provider", provider ?: "")
        .appendQueryParameter("userscore", "$userScore")
        .also { if (mid != null) it.appendQueryParameter("useranalyticsid", mid) }
        .build()

/**
 * Hides the system UI.
 */
fun Activity.hideSystemUi() {
    window.decorView.systemUiVisibility =
        (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
}

fun Activity.showSystemUi(drawOverApp: Boolean) {
    // Clears the hide flags set by hideSystemUi, keeping only layout-stable plus, when drawOverApp
    // is set, layout flags that let content draw behind the bars.
    window.decorView.systemUiVisibility = (0
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or if (drawOverApp) {
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else 0
            )
}


val Activity.isOrientationLandscape: Boolean
    get() = this.resources.configuration.orientation == ORIENTATION_LANDSCAPE
val Activity.isOrientationPortrait: Boolean
    get() = this.resources.configuration.orientation == ORIENTATION_PORTRAIT
val Fragment.isOrientationLandscape: Boolean
    get() = this.resources.configuration.orientation == ORIENTATION_LANDSCAPE
val Fragment.isOrientationPortrait: Boolean
    get() = this.resources.configuration.orientation == ORIENTATION_PORTRAIT
val Configuration.isOrientationLandscape: Boolean
    get() = this.orientation == ORIENTATION_LANDSCAPE
val Configuration.isOrientationPortrait: Boolean
    get() = this.orientation == ORIENTATION_PORTRAIT

val Activity.screenSize: Point
    get() {
        val size = Point()
        // getRealSize includes system bar areas, so the size does not shrink when bars are shown.
        this.windowManager.defaultDisplay.getRealSize(size)
        return size
    }

/**
 * Width divided by height in real pixels, so a portrait screen gives a ratio below 1 and never
 * counts as extra horizontal space at the 16:9 default.
 */
fun Activity.hasExtraHorizontalScreenSpace(aspectRatio: Double = ASPECT_RATIO_16_BY_9) =
    screenSize.x.toDouble() / screenSize.y > aspectRatio

fun Activity.hasExtraVerticalScreenSpace(aspectRatio: Double = ASPECT_RATIO_16_BY_9) =
    screenSize.x.toDouble() / screenSize.y < aspectRatio

/**
 * Exact double equality, so a 1920x1080 screen matches 16:9 but any rounding in the dimensions
 * makes this false.
 */
fun Activity.isScreenExactAspectRatio(aspectRatio: Double = ASPECT_RATIO_16_BY_9) =
    screenSize.x.toDouble() / screenSize.y == aspectRatio
