/*
 * Stores the shared Quantum specs, Requirements and HelixConfig behind one ReentrantReadWriteLock,
 * so setters take the exclusive write lock and getters share the read lock. Readers therefore
 * never see a half-finished assignment while another thread is setting a value.
 */
package com.torlelor.asset.quantum

import com.torlelor.asset.quantum.core.model.helix.HelixConfig
import com.torlelor.asset.quantum.core.model.helix.Requirements
import com.torlelor.asset.quantum.core.model.quntum.QuantumSpecsTools
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

class QuantumData {
    private val lock = ReentrantReadWriteLock()
    /**
     * Stays null until setSpecs is called, so getSpecs callers must handle null.
     */
    private var specs: QuantumSpecsTools? = null
    /**
     * lateinit, so calling getRequirements before setRequirements throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var requirements: Requirements
    private var helixConfig: HelixConfig = HelixConfig()

    fun setSpecs(quantumSpecsTools: QuantumSpecsTools) {
        lock.writeLock().withLock {
            this.specs = quantumSpecsTools
        }
    }

    fun getSpecs(): QuantumSpecsTools? {
        lock.readLock().withLock {
            return specs
        }
    }

    fun setRequirements(requirements: Requirements) {
        lock.writeLock().withLock {
            this.requirements = requirements
        }
    }

    fun getRequirements(): Requirements {
        lock.readLock().withLock {
            return requirements
        }
    }

    fun setHelixConfig(helixConfig: HelixConfig) {
        lock.writeLock().withLock {
            this.helixConfig = helixConfig
        }
    }

    fun getHelixConfig(): HelixConfig {
        lock.readLock().withLock {
            return helixConfig
        }
    }
}
