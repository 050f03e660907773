/*
 * Maps each connection kind to a short string value; cellular is written "cell".
 */
package com.torlelor.asset.quantum.constants.network

enum class ConnectionType(val value: String){
    CONNECTION_TYPE_OFFLINE("offline"),
    CONNECTION_TYPE_WIFI("wifi"),
    CONNECTION_TYPE_CELLULAR("cell"),
    CONNECTION_TYPE_WIRED("wired")
}
