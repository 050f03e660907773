/*
 * Tracks connectivity on API 24 and above through ConnectivityManager's default-network callback.
 * The base class's subscribe and unsubscribe hooks register and unregister one shared callback,
 * and that callback turns each capability change or loss into a NetworkState passed to
 * dispatchChange. The networkState getter instead queries the active network on demand.
 */
package com.torlelor.asset.quantum.os.connection

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * [ConnectivityProvider] implementation for devices using API 24 or greater.
 */
@RequiresApi(Build.VERSION_CODES.N)
class ConnectivityProviderImpl constructor(
    private val cm: ConnectivityManager
) : ConnectivityProviderBaseImpl() {

    private val networkCallback = ConnectivityCallback()

    @get:SuppressLint("MissingPermission")
    override val networkState: ConnectivityProvider.NetworkState
        get() {
            // Any non-null capabilities count as Connected; whether it has internet is decided by
            // NET_CAPABILITY_INTERNET, not by this check.
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)

            return when {
                capabilities != null -> ConnectivityProvider.NetworkState.ConnectedState.Connected(
                    capabilities
                )
                else -> ConnectivityProvider.NetworkState.NotConnectedState
            }
        }

    @SuppressLint("MissingPermission")
    override fun subscribe() {
        // One callback instance is reused, so the same object must be passed to unregister.
        cm.registerDefaultNetworkCallback(networkCallback)
    }

    override fun unsubscribe() {
        cm.unregisterNetworkCallback(networkCallback)
    }

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

        /**
         * Fires for every capability change on the default network, so listeners may get repeated
         * Connected states.
         */
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            dispatchChange(
                ConnectivityProvider.NetworkState.ConnectedState.Connected(
                    capabilities
                )
            )
        }

        /**
         * Reports disconnection without checking whether another network has already become the
         * default.
         */
        override fun onLost(network: Network) {
            dispatchChange(ConnectivityProvider.NetworkState.NotConnectedState)
        }
    }
}
