package com.torlelor.asset.quantum.os.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

/***
 * Interface to expose connectivity events and information.
 */
interface ConnectivityProvider {

    /**
     * Current network state
     */
    val networkState: NetworkState

    /**
     * Network connectivity state
     */
    sealed class NetworkState {

        object NotConnectedState : NetworkState()

        /**
         * The connected state can still report no internet. Callers should check hasInternet
         * rather than just matching the type.
         */
        sealed class ConnectedState(val hasInternet: Boolean) : NetworkState() {
            /**
             * Here internet means the network declares NET_CAPABILITY_INTERNET, which does not
             * prove the connection has been validated.
             */
            data class Connected(val capabilities: NetworkCapabilities) :
                ConnectedState(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))

            /**
             * This is the pre-API-24 form, where "connected" also counts a connection that is
             * still being set up.
             */
            @Suppress("DEPRECATION")
            data class ConnectedLegacy(val networkInfo: NetworkInfo) :
                ConnectedState(networkInfo.isConnectedOrConnecting)
        }

        /**
         * This returns false for NotConnectedState, so a single call covers both cases.
         */
        fun hasInternet(): Boolean = (this as? ConnectedState)?.hasInternet == true
    }

    /**
     * Listen to network connectivity state changes.
     *
     * @param listener Receives the updated network state.
     */

    fun addListener(listener: ConnectivityStateListener)

    /**
     * Remove a listener updating on network connectivity state changes.
     *
     * @param listener Remove updates to the supplied listener.
     */
    fun removeListener(listener: ConnectivityStateListener)

    /**
     * Receives network connectivity state changes.
     */
    interface ConnectivityStateListener {
        fun onStateChange(networkState: NetworkState)
    }

    companion object {
        /**
         * Convenience method to create a ConnectivityProvider depending on the device's
         * SDK version
         *
         * @param context A Context to use for system lookups, listener and querying the current network state.
         * @return A ConnectivityProvider capable of receiving and requesting network changes.
         */
        fun createProvider(context: Context): ConnectivityProvider {
            // A single ConnectivityManager is looked up here and shared with the implementation
            // that is chosen.
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return when {
                // On API 24 and up, registerDefaultNetworkCallback is available. Older devices
                // fall back to the connectivity broadcast instead.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> ConnectivityProviderImpl(
                    connectivityManager
                )
                else -> ConnectivityProviderLegacyImpl(context, connectivityManager)
            }
        }
    }
}
