/*
 * Reads the device serial number from opDeviceSerialNumber in a raw map, and Gson writes it as
 * serialNumber.
 */
package com.torlelor.asset.quantum.core.model.message.operation

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("serialNumber")
    var serialNumber: String? = null
) : BaseModel(){
    constructor(data: Map<String, Any?>) : this(
        serialNumber = data["opDeviceSerialNumber"] as String?
    )

    companion object {
        // The check is on the key alone, so a key mapped to null still returns true.
        fun shouldPopulate(data: Map<String, Any?>): Boolean = data.containsKey("opDeviceSerialNumber")
    }
}
