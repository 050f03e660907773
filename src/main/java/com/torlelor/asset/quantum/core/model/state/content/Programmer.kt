/*
 * Wraps a single Linear value built from the same flat map, and counts as worth building exactly
 * when Linear itself would.
 */
package com.torlelor.asset.quantum.core.model.state.content

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.state.content.programmer.Linear
import com.google.gson.annotations.SerializedName

/**
 * Properties:
   - linear
 */
data class Programmer (
    @SerializedName("linear")
    var linear: Linear? = null
) : BaseModel() {

    /**
     * Always constructs Linear, even when Linear.shouldPopulate is false.
     */
    constructor(data: Map<String, Any?>) : this(
        Linear(data),
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return Linear.shouldPopulate(data)
        }
    }
}
