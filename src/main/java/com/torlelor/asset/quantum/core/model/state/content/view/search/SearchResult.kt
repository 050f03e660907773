/*
 * Holds one search result's id, id type, facet and url as nullable strings, each serialized by
 * Gson under the same name and null by default.
 */
package com.torlelor.asset.quantum.core.model.state.content.view.search

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class SearchResult(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("idType")
    var idType: String? = null,
    @SerializedName("facet")
    var facet: String? = null,
    @SerializedName("url")
    var url: String? = null
) : BaseModel()
