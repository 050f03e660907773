/*
 * Holds descriptive data about a piece of content. It is filled by Gson or from a flat map with
 * "ctntDetails"-prefixed keys, and merge updates it in place so that later partial updates add to
 * earlier ones.
 */
package com.torlelor.asset.quantum.core.model.state.content

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Details (
    @SerializedName("runtime")
    var runtime: Int? = null,

    @SerializedName("actualRuntime")
    var actualRuntime: Int? = null,

    @SerializedName("expirationDate")
    var expirationDate: Long? = null,

    @SerializedName("title")
    var title: String? = null,

    @SerializedName("description")
    var description: String? = null,
) : BaseModel() {

    companion object {
        /**
         * True when any of the five ctntDetails keys is present, even with a null value.
         */
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("ctntDetailsRuntime") ||
                    data.containsKey("ctntDetailsActualRuntime") ||
                    data.containsKey("ctntDetailsExpirationDate") ||
                    data.containsKey("ctntDetailsTitle") ||
                    data.containsKey("ctntDetailsDescription")
        }
    }

    /**
     * The arguments are positional, so their order must match the primary constructor: runtime,
     * actualRuntime, expirationDate, title, description. A present value of the wrong type throws
     * ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this (
        data["ctntDetailsRuntime"] as Int?,
        data["ctntDetailsActualRuntime"] as Int?,
        data["ctntDetailsExpirationDate"] as Long?,
        data["ctntDetailsTitle"] as String?,
        data["ctntDetailsDescription"] as String?,
        )

    /**
     * Copies only the argument's non-null fields into this object, so a null never clears a value.
     * For example, if this has title "A" and runtime null, and the argument has title null and
     * runtime 90, the result keeps title "A" and gets runtime 90.
     */
    fun merge(details: Details) {
        details.runtime?.let {
            this.runtime= details.runtime
        }
        details.actualRuntime?.let {
            this.actualRuntime = details.actualRuntime
        }
        details.expirationDate?.let {
            this.expirationDate = details.expirationDate
        }
        details.title?.let {
            this.title = details.title
        }
        details.description?.let {
            this.description = details.description
        }
    }
}
