/*
 * Gson-mapped batch of packages for one visit, with an ID derived from the visit and its messages.
 */
package com.torlelor.asset.quantum.core.model

import com.google.gson.annotations.SerializedName

data class Bulk(@SerializedName("domain") var domain: String, @SerializedName("customer") var customer: String, @SerializedName("visit") var visit: Visit, @SerializedName("messages") val messages: List<Package>) {
    /**
     * The ID is visitId and a pipe, then sequenceNumber.name. for each message, so visit v1 with
     * message 3 named start gives v1|3.start., and no messages gives v1|.
     */
    fun getBulkId(): String{
        val stringBuilder = StringBuilder()
        stringBuilder.append(this.visit.visitId).append("|")
        this.messages.forEach { pack ->
            stringBuilder.append(pack.message.sequenceNumber).append(".")
            stringBuilder.append(pack.message.name).append(".")
        }

        return stringBuilder.toString()
    }
}
