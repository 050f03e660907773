/*
 * Groups untyped event-type and event-case maps, integer keys, a Decode, optional Extensions and
 * Metadata.
 */
package com.torlelor.asset.quantum.core.model.helix

data class EncodedReq(
    val eventTypes: Map<String, Map<String, Any>>,
    val eventCases: Map<String, Map<String, Any>>,
    val keys: Map<String, Int>,
    val decode: Decode,
    val extensions: Extensions?,
    val metadata: Metadata
)
