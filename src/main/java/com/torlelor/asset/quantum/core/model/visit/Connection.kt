/*
 * Network details for a visit, built either field by field or from a loose key-value map.
 * shouldPopulate tests the same five map keys that the map constructor reads, so it reports
 * whether that constructor has any input.
 */
package com.torlelor.asset.quantum.core.model.visit

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Connection(

    @SerializedName("connectionType")
    var connectionType: String? = null,

    @SerializedName("networkStatus")
    var networkStatus: String? = null,

    @SerializedName("networkCellCarrier")
    var networkCellCarrier: String? = null,

    @SerializedName("networkCellNetworkType")
    var networkCellNetworkType: String? = null,

    @SerializedName("deviceLocation")
    var deviceLocation: String? = null

) : BaseModel() {

    /**
     * Two map keys differ from the JSON names: networkConnectType fills connectionType and
     * connectionDeviceLocation fills deviceLocation. A missing key gives null, while a present
     * non-String value throws ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
        data["networkConnectType"] as String?,
        data["networkStatus"] as String?,
        data["networkCellCarrier"] as String?,
        data["networkCellNetworkType"] as String?,
        data["connectionDeviceLocation"] as String?
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // True when any key is present, even with a null value; for example
            // {networkStatus=null} returns true, yet the constructor then yields an all-null
            // Connection.
            return data.containsKey("networkConnectType") ||
                    data.containsKey("networkStatus") ||
                    data.containsKey("networkCellCarrier") ||
                    data.containsKey("networkCellNetworkType") ||
                    data.containsKey("connectionDeviceLocation")
        }
    }
}
