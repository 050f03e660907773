/*
 * Hands out shared services: a Model, an AndroidTime clock, a Gson and a QuantumData. The default
 * locator creates the Model, clock and QuantumData once with the locator, so every caller of
 * instance() gets the same objects. swap lets another ServiceLocator take its place.
 */
package com.torlelor.asset.quantum

import com.torlelor.asset.quantum.core.Model
import com.torlelor.asset.quantum.os.TimeProvider
import com.torlelor.asset.quantum.os.imp.AndroidTime
import com.google.gson.Gson

interface ServiceLocator {
    fun model(): Model
    fun time(): TimeProvider

    fun getQuantum(): QuantumData

    fun gson(): Gson

    open class DefaultServiceLocator : ServiceLocator {
        private val model: Model = Model()
        private val time: AndroidTime = AndroidTime()
        /**
         * Built on the first gson() call and reused after that.
         */
        private val gson: Gson by lazy { Gson() }
        override fun gson(): Gson = gson

        private val quantum = QuantumData()

        override fun getQuantum(): QuantumData {
            return quantum
        }

        override fun model(): Model = model

        override fun time(): TimeProvider = time
    }

    companion object {
        private val LOCK = Object()
        private var instance: ServiceLocator? = null

        /**
         * Locking on LOCK means concurrent first calls create only one DefaultServiceLocator.
         * Later calls return the stored instance, including one set by swap.
         */
        fun instance(): ServiceLocator {
            synchronized(LOCK) {
                if (ServiceLocator.instance == null) {
                    ServiceLocator.instance = DefaultServiceLocator()
                }
                return ServiceLocator.instance!!
            }
        }

        fun swap(locator: ServiceLocator) {
            instance = locator
        }
    }
}
