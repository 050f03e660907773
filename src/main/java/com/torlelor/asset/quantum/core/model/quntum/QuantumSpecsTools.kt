/*
 * Pairs a version string with a PersistenceRules value; both properties are read-only.
 */
package com.torlelor.asset.quantum.core.model.quntum

data class QuantumSpecsTools(
    val version: String,
    val persistenceRules: PersistenceRules,
)
