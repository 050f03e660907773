/*
 * Records a named state with entry and exit timestamps and video positions, with timestamps as
 * Long and positions as Int.
 */
package com.torlelor.asset.quantum.core.model.state

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so an empty instance is valid and Gson can fill any subset.
 */
data class PreviousState(

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("entryTimestamp")
    var entryTimestamp: Long? = null,

    @SerializedName("entryVideoPosition")
    var entryVideoPosition: Int? = null,

    @SerializedName("exitTimestamp")
    var exitTimestamp: Long? = null,

    @SerializedName("exitVideoPosition")
    var exitVideoPosition: Int? = null
) : BaseModel()
