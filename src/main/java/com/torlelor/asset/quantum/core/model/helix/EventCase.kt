package com.torlelor.asset.quantum.core.model.helix

/**
 * Pairs a string event type with a map of named Property values.
 */
data class EventCase(val eventType: String, val properties: Map<String, Property>)
