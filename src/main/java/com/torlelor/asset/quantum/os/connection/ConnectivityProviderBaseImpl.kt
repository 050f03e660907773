package com.torlelor.asset.quantum.os.connection

/**
 * Keeps the listeners: subscribes to the system with the first one, unsubscribes after the last,
 * and hands each change to all of them.
 */
abstract class ConnectivityProviderBaseImpl : ConnectivityProvider {
    private val listeners = mutableSetOf<ConnectivityProvider.ConnectivityStateListener>()

    override fun addListener(listener: ConnectivityProvider.ConnectivityStateListener) {
        synchronized(listeners) {
            // Subscribes only when the set goes from empty to one. Re-adding a listener already
            // present changes nothing.
            if (listeners.add(listener) && listeners.size == 1) subscribe()
        }
        // Called outside the lock. Every call reports the current state at once, even for a
        // listener already added.
        listener.onStateChange(networkState)
    }

    override fun removeListener(listener: ConnectivityProvider.ConnectivityStateListener) {
        synchronized(listeners) {
            if (listeners.remove(listener) && listeners.isEmpty()) unsubscribe()
        }
    }

    protected fun dispatchChange(state: ConnectivityProvider.NetworkState) {
        // Iterates a copy, so listeners can be added or removed during dispatch.
        synchronized(listeners) { listeners.toList() }.forEach { it.onStateChange(state) }
    }

    protected abstract fun subscribe()
    protected abstract fun unsubscribe()
}
