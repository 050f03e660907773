/*
 * Groups page-view state: modal, current and previous pages, content, and two display flags. The
 * map constructor builds each nested part only when that part's shouldPopulate accepts the map.
 * View.shouldPopulate is true when any of those checks, or either flag key, matches.
 */
package com.torlelor.asset.quantum.core.model.state.content

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.state.content.view.CurrentPage
import com.torlelor.asset.quantum.core.model.state.content.view.PreviousPage
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.Modal
import com.torlelor.asset.quantum.core.model.state.view.Content
import com.google.gson.annotations.SerializedName

data class View (
    @SerializedName("modal")
    var modal: Modal? = null,

    @SerializedName("currentPage")
    var currentPage: CurrentPage? = null,

    @SerializedName("previousPage")
    var previousPage: PreviousPage? = null,

    @SerializedName("content")
    var content: Content? = null,

    @SerializedName("pictureInPicture")
    var pictureInPicture: Boolean? = false,

    @SerializedName("splitScreen")
    var splitScreen: Boolean? = false

) : BaseModel() {

    /**
     * previousPage is always null here. The flags fall back to false when absent or null, and a
     * non-Boolean value throws ClassCastException.
     */
    constructor(data: Map<String, Any?>) : this(
        if (Modal.shouldPopulate(data)) Modal(data) else null,
        if (CurrentPage.shouldPopulate(data)) CurrentPage(data) else null,
        null,
        if (Content.shouldPopulate(data)) Content(data) else null,
        data["pictureInPicture"] as Boolean? ?: false,
        data["splitScreen"] as Boolean? ?: false
        )

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // Ignores previousPage, matching the constructor, which never fills it.
            return Modal.shouldPopulate(data) ||
                    CurrentPage.shouldPopulate(data) ||
                    Content.shouldPopulate(data) ||
                    data.containsKey("pictureInPicture") ||
                    data.containsKey("splitScreen")
        }
    }
}
