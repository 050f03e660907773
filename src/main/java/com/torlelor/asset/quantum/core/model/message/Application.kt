/*
 * Builds an application section from a flat data map, filling its api and error parts only when
 * each part's own check finds data for it.
 */
package com.torlelor.asset.quantum.core.model.message

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.message.application.Api
import com.torlelor.asset.quantum.core.model.message.application.Error
import com.google.gson.annotations.SerializedName

data class Application(

    @SerializedName("api")
    var api: Api? = null,
    @SerializedName("error")
    var error: Error? = null

) : BaseModel() {
    companion object {

        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return Api.shouldPopulate(data) || Error.shouldPopulate(data)
        }
    }

    /**
     * A part whose check fails stays null, so an empty map leaves both fields null.
     */
    constructor(data: Map<String, Any?>) : this(
        api =  if(Api.shouldPopulate(data)) Api(data) else null,
        error =  if(Error.shouldPopulate(data)) Error(data) else null,
    )
}
