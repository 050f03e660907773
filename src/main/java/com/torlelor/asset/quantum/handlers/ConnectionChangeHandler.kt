/*
 * Applies a connection change event to the visit. The message category and trigger are always
 * overwritten with application. A Connection is then created if the visit lacks one and filled
 * from the event data.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.Connection
import com.torlelor.asset.quantum.os.NetworkProvider

/**
 * Updates the visit's connection details according to an operating system connection change
 */
class ConnectionChangeHandler(
    data: Map<String, Any?>,
    options: Map<EventOptions, Any?>?,
    private val networkProvider: NetworkProvider
) : EventHandler(eventName = "connectionChange", data = data, options = options) {

    override fun handleState(visit: Visit, state: State) {
        message.category = "application"
        message.triggeredBy = "application"

        if (visit.connection == null) visit.connection = Connection()

        // Each key is copied only when it is present and non-null; a present value that is not a
        // String throws ClassCastException on the cast.
        data["networkConnectType"]?.let { visit.connection?.connectionType = it as String }
        data["networkStatus"]?.let { visit.connection?.networkStatus = it as String }
        data["connectionDeviceLocation"]?.let { visit.connection?.deviceLocation = it as String }

        // When neither the existing connection nor the event supplies a type, the network
        // provider's current connection type is used.
        if (
            visit.connection?.connectionType == null
        ) visit.connection?.connectionType = networkProvider.connectionType.value

    }

}
