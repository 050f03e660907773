/*
 * Gson-mapped message entry combining a Message, its State and optional application, operation and
 * custom parts, and as a BaseModel it can be deep copied only if every nested part serializes.
 */
package com.torlelor.asset.quantum.core.model

import com.torlelor.asset.quantum.core.model.message.Application
import com.torlelor.asset.quantum.core.model.message.Custom
import com.torlelor.asset.quantum.core.model.message.Message
import com.torlelor.asset.quantum.core.model.message.Operation
import com.google.gson.annotations.SerializedName

data class Package(@SerializedName("message") var message: Message, @SerializedName("state") var state: State, @SerializedName("application") var application: Application? = null,
                            @SerializedName("operation") var operation: Operation? = null, @SerializedName("custom") var custom: Custom? = null) : BaseModel()
