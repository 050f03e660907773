package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

/**
 * Holds render timing for the current page. There is no merge here, so a new instance replaces the
 * details wholesale instead of updating fields.
 */
data class RenderDetails(
    /** Flag telling if current page view render is done lazily */
    @SerializedName("isLazyLoad")
    var isLazyLoad: Boolean? = null,

    /** Timestamp of page view render initial start moment */
    @SerializedName("renderInitTimestamp")
    var renderInitTimestamp: Long? = null,

    /** Timestamp of moment when the page view was partially rendered */
    @SerializedName("partialRenderedTimestamp")
    var partialRenderedTimestamp: Long? = null,

    /** Milliseconds of time from initializing to partial rendered of the page view  */
    @SerializedName("partialRenderedMs")
    var partialRenderedMs: Int? = null,

    /** Timestamp of moment when the page view was fully rendered */
    @SerializedName("fullyRenderedTimestamp")
    var fullyRenderedTimestamp: Long? = null,

    /** Milliseconds of time from initializing to fully rendered of the page view */
    @SerializedName("fullyRenderedMs")
    var fullyRenderedMs: Int? = null,

    /** Current state of rendering the page view */
    @SerializedName("viewRenderedStatus")
    var viewRenderedStatus: String? = null
) : BaseModel() {

    /**
     * Timestamps are cast to Long and durations to Int. A timestamp passed as a boxed Int, or a
     * duration passed as a Long, throws ClassCastException rather than being converted. The stored
     * durations are not checked against the timestamps.
     */
    constructor(data: Map<String, Any?>) : this(
        isLazyLoad = data["currPageIsLazyLoad"] as Boolean?,
        renderInitTimestamp = data["currPageRenderInitTs"] as Long?,
        partialRenderedTimestamp = data["currPagePartialRenderedTs"] as Long?,
        partialRenderedMs = data["currPagePartialRenderedMs"] as Int?,
        fullyRenderedTimestamp = data["currPageFullyRenderedTs"] as Long?,
        fullyRenderedMs = data["currPageFullyRenderedMs"] as Int?,
        viewRenderedStatus = data["currPageViewRenderedStatus"] as String?
    )

    companion object {
        // Any one of the seven keys is enough to report that the details should be populated, even
        // if every other field ends up null.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return (data.containsKey("currPageIsLazyLoad") ||
                    data.containsKey("currPageRenderInitTs") ||
                    data.containsKey("currPagePartialRenderedTs") ||
                    data.containsKey("currPagePartialRenderedMs") ||
                    data.containsKey("currPageFullyRenderedTs") ||
                    data.containsKey("currPageFullyRenderedMs") ||
                    data.containsKey("currPageViewRenderedStatus"))
        }
    }
}
