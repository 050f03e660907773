package com.torlelor.asset.quantum.core.model.helix

/**
 * Holds one string per event type name, keyed by that name; nothing here reads or changes it.
 */
internal data class Decode(
    val eventTypes: Map<String, String>
)
