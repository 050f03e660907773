/*
 * Builds an operation segment for a message, either directly or from a flat property map, and
 * carries Gson field names for serialization. The secondary constructor reads prefixed keys such
 * as "opType" or "opRecOptions", which differ from the serialized names, and casts each value to
 * its field type. A value of another type under a key, such as an Int under "opType", throws
 * ClassCastException. The nested UserEntry, Billing and Device parts are built only when their own
 * shouldPopulate accepts the same map, and are otherwise left null. The companion's shouldPopulate
 * lets a caller decide beforehand whether the map holds anything worth an Operation.
 */
package com.torlelor.asset.quantum.core.model.message

import com.torlelor.asset.quantum.core.model.message.operation.Billing
import com.torlelor.asset.quantum.core.model.message.operation.Device
import com.torlelor.asset.quantum.core.model.message.operation.UserEntry
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

/**
 * Represents an operation segment with optional properties specific to the operation type.
 *
 */
data class Operation(
    @SerializedName("operationType")
    var operationType: String? = null,

    @SerializedName("userEntry")
    var userEntry: UserEntry? = null,

    @SerializedName("toggleState")
    var toggleState: Boolean? = null,

    @SerializedName("success")
    var success: Boolean? = null,

    @SerializedName("dvrOperation")
    var dvrOperation: String? = null,

    @SerializedName("switchScreenDirection")
    var switchScreenDirection: String? = null,

    @SerializedName("switchScreenId")
    var switchScreenId: String? = null,

    @SerializedName("addOnsSelected")
    var addOnsSelected: Map<String, String?>? = null,

    @SerializedName("recordingOptions")
    var recordingOptions: Map<String, String?>? = null,

    @SerializedName("userPreferenceCategory")
    var userPreferenceCategory: String? = null,

    @SerializedName("userPreferencesSelections")
    var userPreferencesSelections: List<String>? = null,

    @SerializedName("reminderOptions")
    var reminderOptions: Map<String, String?>? = null,

    @SerializedName("additionalInformation")
    var additionalInformation: String? = null,

    @SerializedName("billing")
    var billing: Billing? = null,

    @SerializedName("intValue")
    var intValue: Int? = null,

    @SerializedName("device")
    var device: Device? = null
) {
    /**
     * Constructs an [Operation] object from a map of properties.
     *
     * @param data The map containing operation properties.
     */
    constructor(data: Map<String, Any?>) : this(
        operationType = data["opType"] as String?,
        userEntry = if (UserEntry.shouldPopulate(data)) UserEntry(data) else null,
        toggleState = data["opToggleState"] as Boolean?,
        success = data["opSuccess"] as Boolean?,
        dvrOperation = data["opDvrOperation"] as String?,
        switchScreenDirection = data["opSwitchScreenDirection"] as String?,
        switchScreenId = data["opSwitchScreenId"] as String?,
        addOnsSelected = data["opAddOnsSelected"] as Map<String, String?>?,
        recordingOptions = data["opRecOptions"] as Map<String, String?>?,
        userPreferenceCategory = data["opUserPrefCat"] as String?,
        userPreferencesSelections = (data["opUserPrefsSelections"])?.asListOf(),
        reminderOptions = (data["opReminderOptions"]) as Map<String, String?>?,
        additionalInformation = data["linkAdditionalInfo"] as String?,
        billing = if (Billing.shouldPopulate(data)) Billing(data) else null,
        intValue = (data["operationIntValue"]) as Int?,
        device = if (Device.shouldPopulate(data)) Device(data) else null
    )

    /**
     * The keys checked here are the same ones the secondary constructor reads, plus the nested
     * parts' own checks. Any key added to that constructor has to be added here too, or a map
     * holding only that key would be judged empty.
     */
    companion object {
        /**
         * Determines whether an [Operation] object should be populated based on the provided data map.
         *
         * @param data The map containing operation properties.
         * @return `true` if the data map contains any operation-specific properties; `false` otherwise.
         */
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // containsKey is true even when the key maps to null, so {"opSuccess": null} returns
            // true and yields an Operation whose fields are all null. The checks short-circuit, so
            // the nested shouldPopulate calls run only when none of the direct keys before them is
            // present.
            return data.containsKey("opType") ||
                    data.containsKey("opToggleState") ||
                    data.containsKey("opSuccess") ||
                    data.containsKey("opDvrOperation") ||
                    data.containsKey("opSwitchScreenDirection") ||
                    data.containsKey("opSwitchScreenId") ||
                    data.containsKey("opAddOnsSelected") ||
                    data.containsKey("opRecOptions") ||
                    data.containsKey("opUserPrefCat") ||
                    data.containsKey("opUserPrefsSelections") ||
                    data.containsKey("opReminderOptions") ||
                    data.containsKey("linkAdditionalInfo") ||
                    UserEntry.shouldPopulate(data) ||
                    Billing.shouldPopulate(data) ||
                    data.containsKey("operationIntValue") ||
                    Device.shouldPopulate(data)
        }
    }
}
