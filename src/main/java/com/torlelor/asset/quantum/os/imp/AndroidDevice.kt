/*
 * Implements DeviceProvider by reading device facts from Android on each property access: build
 * constants, screen configuration, storage, system and secure settings, enabled accessibility
 * services, location and Bluetooth state, and the advertising id. Only the two system managers are
 * cached, lazily, so each getter reflects settings at the moment it is read. Settings reads that
 * fail fall back to a fixed value such as false, 1.0f or a placeholder string instead of throwing.
 * The permission-status getters share locationPermissionEnabled and isLocationEnabled, and turn
 * thrown exceptions into NOT_PRESENT.
 */
package com.torlelor.asset.quantum.os.imp

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager

import androidx.core.content.ContextCompat

import com.torlelor.asset.quantum.constants.device.DeviceFormFactor
import com.torlelor.asset.quantum.constants.device.DeviceType
import com.torlelor.asset.quantum.os.DeviceProvider
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import io.reactivex.Single

import java.io.File

class AndroidDevice(private val context: Context) : DeviceProvider {

    /**
     * The cast is non-null, so a missing service throws on first access; the status getters that
     * reach it catch the exception.
     */
    private val locationManager: LocationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Nullable cast, so a missing service leaves this null, which the accessibility getters check
     * first.
     */
    private val accessibilityManager: AccessibilityManager? by lazy {
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
    }

    /**
     * Masks screenLayout to its size bits; large and xlarge count as tablet, and every other size,
     * including undefined, as phone.
     */
    override val type: DeviceType get() {
        val screenLayout = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return when (screenLayout) {
            Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE -> DeviceType.ANDROID_TABLET
            else -> DeviceType.ANDROID_PHONE
        }
    }

    override val model: String get() {
        return Build.MODEL
    }

    /**
     * From Android O, ANDROID_ID is used, falling back to Build.SERIAL only when it is null; older
     * versions use Build.SERIAL directly.
     */
    override val uuid: String get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: Build.SERIAL
        } else {
            Build.SERIAL
        }
    }

    override val operatingSystem: String get() {
        return "Android ${Build.VERSION.RELEASE}"
    }

    /**
     * Derived from type, so it follows the same screen-size rule.
     */
    override val formFactor: DeviceFormFactor get() {
        return if (type == DeviceType.ANDROID_TABLET) {
            DeviceFormFactor.TABLET
        } else {
            DeviceFormFactor.PHONE
        }
    }

    override val manufacturer: String get() {
        return Build.MANUFACTURER
    }

    /**
     * Whole megabytes free on external storage, e.g. 536870912 bytes / 1048576 gives "512 Mb"; any
     * exception leaves "not available".
     */
    override val availableStorage: String get() {
        var size = "not available"
        try {
            val base: File = Environment.getExternalStorageDirectory()
            val sf = StatFs(base.path)
            // availableBytes needs API 18; earlier versions use freeSpace on the same directory.
            val bytesAvailable: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sf.availableBytes
            } else {
                Environment.getExternalStorageDirectory().freeSpace
            }
            val megAvailable: Long = bytesAvailable / (1024 * 1024)
            size = "$megAvailable Mb"
        } catch (npe: Exception) {
        }
        return size
    }

    /**
     * True when the id of any enabled spoken-feedback accessibility service fully matches one of
     * the three patterns; a null list gives false.
     */
    override val isVoiceOverEnabled: Boolean get() {
        if (accessibilityManager == null) {
            return false
        }
        // Pattern for matching TalkBack/Voice Assistant services
        val pattern1 = "^.*google.*TalkBackService.*$"
        val pattern2 = "^.*samsung.*TalkBackService.*$"
        val pattern3 = "^.*amazon.*LoganAccessibilityService.*$"
        // Joined with |, so Regex.matches succeeds if the whole id fits any one alternative.
        val pattern = "$pattern1|$pattern2|$pattern3"
        val reg = Regex(pattern)
        val accessibilityList = accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
            ?.mapNotNull {
                val id = it.id
                reg.matches(id)
            } ?: emptyList()
        return accessibilityList.any { it }
    }

    /**
     * Only a scale above 1.0 counts as large text; a missing setting gives false.
     */
    override val isLargeText: Boolean get() {
        return try {
            Settings.System.getFloat(context.contentResolver, Settings.System.FONT_SCALE) > 1.0f
        } catch (e: Settings.SettingNotFoundException) {
            false
        }
    }

    /**
     * Read by raw key name; a missing key or a value of 0 gives false.
     */
    override val isHighContrastEnabled: Boolean get() {
        return try {
            Settings.Secure.getInt(context.contentResolver, HIGH_TEXT_CONTRAST_ENABLED) > 0
        } catch (e: Settings.SettingNotFoundException) {
            false
        }
    }

    override val isZoomEnabled: Boolean get() {
        return try {
            Settings.Secure.getInt(context.contentResolver, ACCESSIBILITY_DISPLAY_MAGNIFICATION_ENABLED) > 0
        } catch (e: Settings.SettingNotFoundException) {
            false
        }
    }

    override val isInvertedColors: Boolean get() {
        return try {
            // The SDK check short-circuits, so before Lollipop the setting is never read and the
            // result is false.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED) > 0
        } catch (e: Settings.SettingNotFoundException) {
            false
        }
    }

    /**
     * getRealMetrics gives the full display size in the current orientation, width first, e.g.
     * "1080x2340"; an empty string if no window manager is returned.
     */
    override val screenResolution: String get() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (wm != null) {
            val displayMetrics = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(displayMetrics)
            return "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
        }
        return ""
    }

    /**
     * Deferred: the lookup runs only on subscription, on the caller's scheduler, and any exception
     * is delivered through onError.
     */
    override val advertisingId: Single<String> get() {
        return Single.create {
            try {
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                it.onSuccess(advertisingIdInfo.id)
            } catch (e: Exception) {
                it.onError(e)
            }
        }
    }

    /**
     * True only when the daltonizer-enabled setting is positive and the daltonizer setting equals
     * 0; if either key is missing the exception gives false.
     */
    override val isGrayScaleEnabled: Boolean get() {
        return try {
            val monochrome = Settings.Secure.getInt(context.contentResolver, ACCESSIBILITY_DISPLAY_DALTONIZER_ENABLED)
            val daltonizer = Settings.Secure.getInt(context.contentResolver, ACCESSIBILITY_DISPLAY_DALTONIZER)
            monochrome > 0 && daltonizer == 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Raw font scale, defaulting to 1.0f when it cannot be read.
     */
    override val textSize: Float get() {
        return try {
            Settings.System.getFloat(context.contentResolver, Settings.System.FONT_SCALE)
        } catch (e: Exception) {
            1.0f
        }
    }

    /**
     * Any one scale at 0 makes the product 0 and reports reduced motion; e.g. 1.0 * 0.5 * 1.0 =
     * 0.5 gives false.
     */
    override val isReduceMotionEnabled: Boolean get() {
        return try {
            (Settings.System.getFloat(context.contentResolver, Settings.System.WINDOW_ANIMATION_SCALE)
                    * Settings.System.getFloat(context.contentResolver, Settings.System.TRANSITION_ANIMATION_SCALE)
                    * Settings.System.getFloat(context.contentResolver, Settings.System.ANIMATOR_DURATION_SCALE)) <= 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Same matching as isVoiceOverEnabled; a null service list falls through the safe calls to
     * false.
     */
    override val isTalkBackEnabled: Boolean get() {
        if (accessibilityManager == null) {
            return false
        }
        // Pattern for matching TalkBack/Voice Assistant services
        val pattern1 = "^.*google.*TalkBackService.*$"
        val pattern2 = "^.*samsung.*TalkBackService.*$"
        val pattern3 = "^.*amazon.*LoganAccessibilityService.*$"
        val pattern = "$pattern1|$pattern2|$pattern3"
        val reg = Regex(pattern)

        val accessibilityList = accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
            ?.mapNotNull {
                val id = it.id
                reg.matches(id)
            }
        return accessibilityList?.any { it } ?: false
    }

    /**
     * Keeps at most 5 non-null ids in list order; later services are skipped. Empty when the
     * manager or list is missing.
     */
    override val voiceAssistServices: List<String> get() {
        val servicesList = mutableListOf<String>()

        if (accessibilityManager == null) {
            return servicesList
        }
        accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)?.forEach {
            if (it != null && it.id != null && servicesList.size < 5) {
                val id = it.id
                servicesList.add(id)
            }
        }

        return servicesList
    }

    /**
     * NOT_PRESENT without BLE hardware or on any exception; NOT_USABLE when the adapter or LE
     * scanner is missing or system location is off; otherwise USABLE, except from API 23 when no
     * location permission is granted.
     */
    override val bluetoothLeStatus: DeviceProvider.PermissionStatus get() {
        return try {
            if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                val bluetoothManager =
                    context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
                val bluetoothAdapter = bluetoothManager?.adapter
                if (bluetoothAdapter != null && bluetoothAdapter.bluetoothLeScanner != null && isLocationEnabled()) {
                    // Version code >= 23
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (locationPermissionEnabled()) {
                            DeviceProvider.PermissionStatus.USABLE
                        } else {
                            DeviceProvider.PermissionStatus.NOT_USABLE
                        }
                    } else {
                        // Version code < 23
                        DeviceProvider.PermissionStatus.USABLE
                    }
                } else {
                    // BLE scanner or location not available
                    DeviceProvider.PermissionStatus.NOT_USABLE
                }
            } else {
                // BLE not available
                DeviceProvider.PermissionStatus.NOT_PRESENT
            }
        } catch (anything: Exception) {
            DeviceProvider.PermissionStatus.NOT_PRESENT
        }
    }

    /**
     * USABLE needs the GPS provider enabled and a location permission; any exception maps to
     * NOT_PRESENT.
     */
    override val gpsLocationStatus: DeviceProvider.PermissionStatus get() {
        return try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationPermissionEnabled()) {
                DeviceProvider.PermissionStatus.USABLE
            } else {
                DeviceProvider.PermissionStatus.NOT_USABLE
            }
        } catch (anything: Exception) {
            DeviceProvider.PermissionStatus.NOT_PRESENT
        }
    }

    /**
     * Same rule as gpsLocationStatus, applied to the network provider.
     */
    override val networkLocationStatus: DeviceProvider.PermissionStatus get() {
        return try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && locationPermissionEnabled()) {
                DeviceProvider.PermissionStatus.USABLE
            } else {
                DeviceProvider.PermissionStatus.NOT_USABLE
            }
        } catch (anything: Exception) {
            DeviceProvider.PermissionStatus.NOT_PRESENT
        }
    }

    /**
     * Uses the system-wide location switch rather than one provider.
     */
    override val locationStatus: DeviceProvider.PermissionStatus get() {
        return try {
            if (isLocationEnabled() && locationPermissionEnabled()) {
                DeviceProvider.PermissionStatus.USABLE
            } else {
                DeviceProvider.PermissionStatus.NOT_USABLE
            }
        } catch (anything: Exception) {
            DeviceProvider.PermissionStatus.NOT_PRESENT
        }
    }

    /**
     * Either grant counts, so a coarse-only grant still passes.
     */
    private fun locationPermissionEnabled(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    }

    /**
     * From API 28 asks LocationManager directly; earlier versions read LOCATION_MODE, treating a
     * missing setting as off.
     */
    private fun isLocationEnabled(): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                // This is a new method provided in API 28
                locationManager.isLocationEnabled
            }
            else -> {
                // This was deprecated in API 28
                val mode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF)
                mode != Settings.Secure.LOCATION_MODE_OFF
            }
        }
    }


    companion object {
        /**
         * Raw secure-setting key names read by the accessibility getters.
         */
        private const val ACCESSIBILITY_DISPLAY_DALTONIZER_ENABLED = "accessibility_display_daltonizer_enabled"
        private const val ACCESSIBILITY_DISPLAY_DALTONIZER = "accessibility_display_daltonizer"
        private const val HIGH_TEXT_CONTRAST_ENABLED = "high_text_contrast_enabled"
        private const val ACCESSIBILITY_DISPLAY_MAGNIFICATION_ENABLED = "accessibility_display_magnification_enabled"

        private const val GOOGLE_TALKBACK_SERVICE = "^.*google.*TalkBackService.*$"
        private const val SAMSUNG_TALKBACK_SERVICE = "^.*samsung.*TalkBackService.*$"
        private const val AMAZON_ACCESSIBILITY_SERVICE = "^.*amazon.*LoganAccessibilityService.*$"
    }
}
