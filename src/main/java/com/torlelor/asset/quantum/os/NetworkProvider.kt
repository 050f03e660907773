/*
 * Describes the current network: connection type, connectivity, cell carrier and cell network
 * type, plus listener registration for connectivity changes.
 */
package com.torlelor.asset.quantum.os

import com.torlelor.asset.quantum.constants.network.ConnectionType
import com.torlelor.asset.quantum.constants.network.NetworkCellType
import com.torlelor.asset.quantum.os.connection.ConnectivityProvider

interface NetworkProvider {
    val connectionType: ConnectionType
    fun isConnected(): Boolean
    val cellCarrier: String
    val cellNetworkType: NetworkCellType
    /**
     * Listeners come from ConnectivityProvider, so they receive NetworkState values.
     */
    fun addConnectivityListener(connectivityStateListener: ConnectivityProvider.ConnectivityStateListener)
    fun removeConnectivityListener(connectivityStateListener: ConnectivityProvider.ConnectivityStateListener)
}
