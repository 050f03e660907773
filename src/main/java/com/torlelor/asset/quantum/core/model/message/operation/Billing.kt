/*
 * Maps a raw key-value payload onto payment fields, which Gson then serializes under their own
 * names. shouldPopulate checks for any of the five keys the map constructor reads, so a caller can
 * skip building an object whose fields would all be null.
 */
package com.torlelor.asset.quantum.core.model.message.operation

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Billing(
    @SerializedName("paymentAmountUsd")
    val paymentAmountUsd: Double?,
    @SerializedName("paymentDate")
    val paymentDate: String?,
    @SerializedName("paymentDueDate")
    val paymentDueDate: String?,
    @SerializedName("statementAge")
    val statementAge: String?,
    @SerializedName("paymentMethod")
    val paymentMethod: String?
) : BaseModel() {
    /**
     * Absent keys give null, while a present value of another type, such as an Int amount, makes
     * its cast throw ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
        paymentAmountUsd = data["pmtAmount"] as Double?,
        paymentDate = data["pmtDate"] as String?,
        paymentDueDate = data["pmtDueDate"] as String?,
        statementAge = data["statementDate"] as String?,
        paymentMethod = data["pmtMethod"] as String?
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean = data.containsKey("pmtAmount") ||
                data.containsKey("pmtDate") ||
                data.containsKey("pmtDueDate") ||
                data.containsKey("statementDate") ||
                data.containsKey("pmtMethod")
    }

}
