/*
 * Snapshot of the player state, serialized with Gson under the names in @SerializedName. The
 * secondary constructor builds it from a flat key/value map: it reads the two video positions
 * directly and creates each nested section only when that section's own shouldPopulate check
 * passes. name, entryTimestamp, previousState and activeStates are never filled from the map. The
 * companion shouldPopulate runs the same checks, so callers can skip building a State that would
 * carry nothing from the map.
 */
package com.torlelor.asset.quantum.core.model

import com.torlelor.asset.quantum.core.model.state.Content
import com.torlelor.asset.quantum.core.model.state.Impression
import com.torlelor.asset.quantum.core.model.state.Playback
import com.torlelor.asset.quantum.core.model.state.PreviousState
import com.torlelor.asset.quantum.core.model.state.Referrer
import com.torlelor.asset.quantum.core.model.state.content.Ad
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.core.model.state.content.view.Search
import com.google.gson.annotations.SerializedName

data class State(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("entryTimestamp")
    var entryTimestamp: Long? = null,
    @SerializedName("currentVideoPosition")
    var currentVideoPosition: Int? = null,
    @SerializedName("entryVideoPosition")
    var entryVideoPosition: Int? = null,
    @SerializedName("previousState")
    var previousState: PreviousState? = null,
    @SerializedName("playback")
    var playback: Playback? = null,
    @SerializedName("content")
    var content: Content? = null,
    @SerializedName("ad")
    var ad: Ad? = null,
    @SerializedName("view")
    var view: View? = null,
    @SerializedName("search")
    var search: Search? = null,
    @SerializedName("impression")
    var impression: Impression? = null,
    @SerializedName("referrer")
    var referrer: Referrer? = null,
    @SerializedName("activeStates")
    var activeStates: List<String>? = null
) : BaseModel() {
    /**
     * The `as Int?` casts give null when a key is absent or null, but throw ClassCastException if
     * the value is present with another numeric type, such as a Long or Double.
     */
    constructor(data: Map<String, Any?>) : this(
        entryVideoPosition = data["entryVideoPos"] as Int?,
        currentVideoPosition = data["currVideoPos"] as Int?,

        playback = if (Playback.shouldPopulate(data)) Playback(data) else null,
        content = if (Content.shouldPopulate(data)) Content(data) else null,
        ad = if (Ad.shouldPopulate(data)) Ad(data) else null,
        view = if (View.shouldPopulate(data)) View(data) else null,
        search = if (Search.shouldPopulate(data)) Search(data) else null,
        impression = if (Impression.shouldPopulate(data)) Impression(data) else null,
        referrer = if (Referrer.shouldPopulate(data)) Referrer(data) else null
    )

    companion object {

        // A key counts even when its value is null: a map holding only "currVideoPos" to null
        // returns true, yet the constructor then yields a State whose fields are all null.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("currVideoPos") ||
                    data.containsKey("entryVideoPos") ||
                    Playback.shouldPopulate(data) ||
                    Content.shouldPopulate(data) ||
                    Ad.shouldPopulate(data) ||
                    View.shouldPopulate(data) ||
                    Search.shouldPopulate(data) ||
                    Impression.shouldPopulate(data) ||
                    Referrer.shouldPopulate(data)
        }
    }
}
