/*
 * Maps on-network, off-network and unknown status to camel-case string values.
 */
package com.torlelor.asset.quantum.constants.network

enum class NetworkStatus(val value: String){
    ON_NET("onNet"),
    OFF_NET("offNet"),
    UNKNOWN("unknown")
}
