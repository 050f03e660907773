/*
 * Reads network facts from Android system services: the carrier name, the connection type, the
 * cellular radio technology, and live connectivity through a ConnectivityProvider. The context may
 * be null. With a null context or a missing service, the getters fall back to "unknown", offline,
 * or NETWORK_TYPE_UNKNOWN instead of failing. The connectivity calls create their provider lazily
 * from the context on first use. networkExceptions is a set of operator names that must be
 * reported as "unknown".
 */
package com.torlelor.asset.quantum.os.imp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.torlelor.asset.quantum.constants.network.ConnectionType
import com.torlelor.asset.quantum.constants.network.NetworkCellType
import com.torlelor.asset.quantum.os.NetworkProvider
import com.torlelor.asset.quantum.os.connection.ConnectivityProvider

class NetworkProviderImp(
    private val context: Context?,
    private val networkExceptions: Set<String>
) : NetworkProvider {
    /**
     * Yields "unknown" when there is no telephony service, the name is null or blank, or the name
     * exactly matches an entry in networkExceptions; the match is checked before lowercasing.
     * Otherwise the name is lowercased, so "My Net" becomes "my net".
     */
    override val cellCarrier: String get() {
        val telephonyManager =
            context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        var netWorkOperator = "unknown"

        telephonyManager?.let {
            val operatorName = it.networkOperatorName
            if (!operatorName.isNullOrBlank() && !networkExceptions.contains(operatorName)) {
                netWorkOperator = operatorName.lowercase()
            }
        }

        return netWorkOperator
    }

    override val connectionType: ConnectionType get() {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return ConnectionType.CONNECTION_TYPE_OFFLINE

        // No active network, like a missing context or service, yields offline.
        val activeNetwork = connectivityManager.activeNetworkInfo
            ?: return ConnectionType.CONNECTION_TYPE_OFFLINE

        // Maps the legacy type constants, counting TYPE_MOBILE_DUN as cellular. Any other active
        // type, such as VPN or Bluetooth, is reported as offline.
        return when (activeNetwork.type) {
            ConnectivityManager.TYPE_WIFI -> ConnectionType.CONNECTION_TYPE_WIFI
            ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN -> ConnectionType.CONNECTION_TYPE_CELLULAR
            ConnectivityManager.TYPE_ETHERNET -> ConnectionType.CONNECTION_TYPE_WIRED
            else -> ConnectionType.CONNECTION_TYPE_OFFLINE
        }
    }

    /**
     * The -100 returned by getNetworkType, and any constant not listed here such as
     * NETWORK_TYPE_NR, falls through to NETWORK_TYPE_UNKNOWN.
     */
    override val cellNetworkType: NetworkCellType get() {
        return when (getNetworkType()) {
            TelephonyManager.NETWORK_TYPE_1xRTT -> NetworkCellType.NETWORK_TYPE_1_RTT
            TelephonyManager.NETWORK_TYPE_CDMA -> NetworkCellType.NETWORK_TYPE_CDMA
            TelephonyManager.NETWORK_TYPE_EDGE -> NetworkCellType.NETWORK_TYPE_EDGE
            TelephonyManager.NETWORK_TYPE_EHRPD -> NetworkCellType.NETWORK_TYPE_EHRPD
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> NetworkCellType.NETWORK_TYPE_EVDO_0
            TelephonyManager.NETWORK_TYPE_EVDO_A -> NetworkCellType.NETWORK_TYPE_EVDO_A
            TelephonyManager.NETWORK_TYPE_EVDO_B -> NetworkCellType.NETWORK_TYPE_EVDO_B
            TelephonyManager.NETWORK_TYPE_GPRS -> NetworkCellType.NETWORK_TYPE_GPRS
            TelephonyManager.NETWORK_TYPE_HSDPA -> NetworkCellType.NETWORK_TYPE_HSDPA
            TelephonyManager.NETWORK_TYPE_HSPA -> NetworkCellType.NETWORK_TYPE_HSPA
            TelephonyManager.NETWORK_TYPE_HSPAP -> NetworkCellType.NETWORK_TYPE_HSPAP
            TelephonyManager.NETWORK_TYPE_HSUPA -> NetworkCellType.NETWORK_TYPE_HSUPA
            TelephonyManager.NETWORK_TYPE_IDEN -> NetworkCellType.NETWORK_TYPE_IDEN
            TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkCellType.NETWORK_TYPE_IWLAN
            TelephonyManager.NETWORK_TYPE_LTE -> NetworkCellType.NETWORK_TYPE_LTE
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkCellType.NETWORK_TYPE_TD_SCDMA
            TelephonyManager.NETWORK_TYPE_UMTS -> NetworkCellType.NETWORK_TYPE_UMTS
            TelephonyManager.NETWORK_TYPE_GSM -> NetworkCellType.NETWORK_TYPE_GSM
            else -> NetworkCellType.NETWORK_TYPE_UNKNOWN
        }
    }

    /**
     * Any exception while reading the state, including a failed provider creation, makes this
     * return true, so an unknown state counts as connected.
     */
    override fun isConnected(): Boolean {
        return try {
            connectivityProvider.networkState.hasInternet()
        } catch (_: Exception) {
            true
        }
    }

    /**
     * The first call to either listener method, or to isConnected, creates the provider.
     */
    override fun addConnectivityListener(connectivityStateListener: ConnectivityProvider.ConnectivityStateListener) =
        connectivityProvider.addListener(connectivityStateListener)

    override fun removeConnectivityListener(connectivityStateListener: ConnectivityProvider.ConnectivityStateListener) =
        connectivityProvider.removeListener(connectivityStateListener)

    /**
     * Returns a TelephonyManager NETWORK_TYPE constant, or -100 when there is no telephony service
     * or the phone-state permission is missing.
     */
    private fun getNetworkType(): Int {
        val telephonyManager =
            context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        var networkType = -100

        telephonyManager?.let { tm ->
            networkType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q, dataNetworkType requires READ_PHONE_STATE, so the permission is
                // checked first. The context is known to be non-null here because tm came from it.
                if (ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    tm.dataNetworkType
                } else {
                    -100
                }
            } else {
                // Before Q, the older networkType property is read without a permission check.
                tm.networkType
            }
        }
        return networkType
    }

    /**
     * With a null context the initializer throws; Kotlin's lazy keeps no value after a failure, so
     * it tries again on the next access.
     */
    private val connectivityProvider by lazy {
        ConnectivityProvider.createProvider(context!!)
    }

}
