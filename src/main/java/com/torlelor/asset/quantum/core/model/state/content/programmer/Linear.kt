/*
 * Builds the linear channel number from a flat map under a prefixed key, and shouldPopulate
 * reports whether that key exists, even with a null value.
 */
package com.torlelor.asset.quantum.core.model.state.content.programmer

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class Linear(@SerializedName("channelNumber") var channelNumber: String? = null) : BaseModel() {
    /**
     * A value under the key that is not a String throws ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
        channelNumber = data["ctntPgmrLinearChnlNumber"] as String?
    )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean =
            data.containsKey("ctntPgmrLinearChnlNumber")
    }
}
