/*
 * Holds one read-only map from each string key to a list of strings.
 */
package com.torlelor.asset.quantum.core.model.quntum

data class PersistenceRules(
    val after: Map<String, List<String>>
)
