/*
 * Both lists are nullable, mutable and default to null, so they can be filled in after
 * construction.
 */
package com.torlelor.asset.quantum.core.model.settings

data class DePayload(
    var experimentUuids: List<String>? = null,
    var variantUuids: List<String>? = null
)
