package com.velbelix.lib.common

import android.os.Build
import java.io.File

/**
 * Device integrity checks: files that rooted devices carry, and a build signed with test keys.
 */
class SpectrumDeviceIntegrity(
    private val paths: List<String> = ROOT_PATHS
) {

    companion object {
        /**
         * These are full paths; deviceRootedString keeps only the file names, so the many su paths
         * collapse into one "su".
         */
        val ROOT_PATHS = listOf(
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
            "/system/xbin/busybox",
            "/system/xbin/daemonsu"
        )
    }

    /**
     * The known root paths that exist on this device.
     */
    fun findFiles(): Collection<String> = paths.filter { File(it).exists() }

    /**
     * A null Build.TAGS counts as not signed with test keys.
     */
    fun isDeviceSignedWithTestKeys(): Boolean = Build.TAGS?.contains("test-keys") == true

    /**
     * The names of the root files found, joined by "|" (e.g. "su|busybox"); empty when none.
     */
    fun deviceRootedString(): String = findFiles().map { File(it).name }.distinct().joinToString("|")
}
