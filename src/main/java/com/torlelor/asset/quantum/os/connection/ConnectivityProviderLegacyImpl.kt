/*
 * Tracks connectivity on API 23 and below by listening for CONNECTIVITY_ACTION broadcasts and
 * reading the deprecated NetworkInfo. The base class's subscribe and unsubscribe hooks register
 * and unregister one receiver, which builds a NetworkState from each broadcast and passes it to
 * dispatchChange. The networkState getter reads the active network directly.
 */
package com.torlelor.asset.quantum.os.connection

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

/**
 * [ConnectivityProvider] implementation for devices using API 23 or lower.
 */
@Suppress("DEPRECATION")
class ConnectivityProviderLegacyImpl constructor(
    private val context: Context,
    private val cm: ConnectivityManager
) : ConnectivityProviderBaseImpl() {

    /**
     * Shared by subscribe and unsubscribe; unregistering a receiver that was never registered
     * throws, so the two calls must pair.
     */
    private val receiver = ConnectivityReceiver()

    override fun subscribe() {
        context.registerReceiver(
            receiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    override fun unsubscribe() {
        context.unregisterReceiver(receiver)
    }

    @get:SuppressLint("MissingPermission")
    override val networkState: ConnectivityProvider.NetworkState
        get() {
            // A non-null but disconnected NetworkInfo still becomes ConnectedLegacy, with
            // hasInternet false.
            val networkInfo = cm.activeNetworkInfo
            return when {
                networkInfo != null -> ConnectivityProvider.NetworkState.ConnectedState.ConnectedLegacy(
                    networkInfo
                )
                else -> ConnectivityProvider.NetworkState.NotConnectedState
            }
        }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val activeNetwork = cm.activeNetworkInfo
            // This is the network the broadcast is about, which may differ from the active one.
            val extraNetwork = intent.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)

            val networkState = when {
                // A connected or connecting active network wins outright.
                activeNetwork?.isConnectedOrConnecting == true -> ConnectivityProvider.NetworkState.ConnectedState.ConnectedLegacy(
                    activeNetwork
                )
                // Here the active network is down; if the broadcast's network is up, for example
                // active false and extra true, the extra network is reported and hasInternet is
                // true.
                activeNetwork != null && extraNetwork != null && activeNetwork.isConnectedOrConnecting != extraNetwork.isConnectedOrConnecting -> ConnectivityProvider.NetworkState.ConnectedState.ConnectedLegacy(
                    extraNetwork
                )
                else -> {
                    // Prefers the active network and falls back to the extra one; when both are
                    // null the state is NotConnectedState.
                    val activeOrExtraNetwork = activeNetwork ?: extraNetwork
                    activeOrExtraNetwork?.let {
                        ConnectivityProvider.NetworkState.ConnectedState.ConnectedLegacy(
                            it
                        )
                    } ?: ConnectivityProvider.NetworkState.NotConnectedState
                }
            }
            dispatchChange(networkState)
        }
    }
}
