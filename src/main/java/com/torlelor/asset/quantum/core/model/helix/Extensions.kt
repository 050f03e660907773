package com.torlelor.asset.quantum.core.model.helix

/**
 * Holds a list of rule strings, compared by content as a data class.
 */
data class Extensions(
        val rules: List<String>
)
