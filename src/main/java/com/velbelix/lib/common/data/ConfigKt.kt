/*
 * Reads Firebase Remote Config values, applying the converter only when a value came from the
 * remote source. Otherwise a key-default pair falls back to its local default and logs a warning.
 */
@file:JvmName("ConfigKt")

package com.velbelix.lib.common.data

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import timber.log.Timber

fun <T> Pair<String, T>.toRemoteOrDefault(
    remoteConfig: FirebaseRemoteConfig,
    f: (FirebaseRemoteConfigValue) -> T
): T {
    return remoteConfig.getRemoteValue(first, f)
        ?: second.also { Timber.w("Using local value $it") }
}

fun <R> FirebaseRemoteConfig.getRemoteValue(
    key: String,
    f: (FirebaseRemoteConfigValue) -> R
): R? {
    return getValue(key).remoteValue(f)
}

fun <T> FirebaseRemoteConfigValue.remoteValue(f: (FirebaseRemoteConfigValue) -> T): T? {
    // Default and static sources give null, so callers see only fetched values.
    return if (isRemoteValue) f(this) else null
}

val FirebaseRemoteConfigValue.isRemoteValue
    get() = source == VALUE_SOURCE_REMOTE
