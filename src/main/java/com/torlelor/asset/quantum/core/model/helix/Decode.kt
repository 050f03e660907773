/*
 * Holds one read-only map from string keys to string values.
 */
package com.torlelor.asset.quantum.core.model.helix

data class Decode(
    val eventTypes: Map<String, String>
)
