/*
 * Extends select-action handling for screen switches: it records a linked device id and chromecast
 * flag from event data, then clears both when the operation type is toClient.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.FlowModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.model.visit.device.LinkedDevice

class SwitchScreenHandler(data: Map<String, Any?>,
                          options: Map<EventOptions, Any?>?,
                          model: FlowModel)
    : SelectActionHandler(data, options, model, "switchScreen") {

    override fun handleState(visit: Visit, state: State) {
        super.handleState(visit, state)

        if (data["deviceLinkedId"] != null) {
            // The linked device is stored only when the visit already has a device; otherwise the
            // assignment below has no effect.
            val linkedDevice: LinkedDevice = visit.device?.linkedDevice ?: LinkedDevice()
            linkedDevice.id = data["deviceLinkedId"] as String?
            visit.device?.linkedDevice = linkedDevice
        }

        if (data["chromecastEnabled"] != null) {
            visit.chromecastEnabled = data["chromecastEnabled"] as Boolean?
        }

        // toClient is checked after the updates above, so an event carrying it ends with both
        // values null even if it also supplied new ones.
        when (operation?.operationType) {
            "toClient" -> {
                visit.device?.linkedDevice?.id = null
                visit.chromecastEnabled = null
            }
        }
    }
}
