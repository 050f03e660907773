package com.velbelix.lib.common

import kotlinx.coroutines.Job

/**
 * Convenient wrapper for nullable [Job]s allowing them to be easily checked if they are NULL or not active.
 */
fun Job?.isNullOrNotActive() = this == null || !this.isActive

/**
 * Convenient wrapper for nullable [Job]s allowing them to be easily checked if they are not NULL and active.
 */
fun Job?.isNotNullAndIsActive() = this != null && this.isActive

/**
 * Allows a Pair of values to be unpacked directly into a HashMap.
 */
infix fun <K, V> HashMap<K, V>.put(keyValue: Pair<K, V>) = this.put(keyValue.first, keyValue.second)
