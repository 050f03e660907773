package com.torlelor.asset.quantum.core.model.helix

/**
 * Wraps a map of named Property values, and equality compares that map.
 */
data class EventType(val properties: Map<String, Property>)
