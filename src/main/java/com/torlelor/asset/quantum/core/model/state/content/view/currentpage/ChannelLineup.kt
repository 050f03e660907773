/*
 * Holds the current page's channel lineup for Gson. The map constructor reads three prefixed keys,
 * shouldPopulate checks for any of them, and merge overlays another lineup's non-null fields onto
 * this one.
 */
package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

data class ChannelLineup(
    @SerializedName("numberAvailableChannels")
    var numberAvailableChannels: Int? = null,
    @SerializedName("numberUnavailableChannels")
    var numberUnavailableChannels: Int? = null,
    @SerializedName("availableChannels")
    var availableChannels: List<String>? = null
) : BaseModel() {

    companion object {
        /**
         * True when at least one of the three keys exists, even if its value is null.
         */
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("currPageChnlLineupNbrAvailChnls") ||
                    data.containsKey("currPageChnlLineupNbrUnavailChnls") ||
                    data.containsKey("currPageChnlLineupAvailChnls")
        }
    }

    constructor(
        data: Map<String, Any?>
    ) : this(
        data["currPageChnlLineupNbrAvailChnls"] as Int?,
        data["currPageChnlLineupNbrUnavailChnls"] as Int?,
        data["currPageChnlLineupAvailChnls"]?.asListOf<String>()
    )

    /**
     * Null fields in the argument keep this lineup's values, so merge never clears a field;
     * merging a lineup with only availableChannels set replaces the list and keeps both counts.
     */
    fun merge(channelLineup: ChannelLineup) {
        channelLineup.numberAvailableChannels?.let {
            this.numberAvailableChannels = it
        }
        channelLineup.numberUnavailableChannels?.let {
            this.numberUnavailableChannels = it
        }
        channelLineup.availableChannels?.let {
            this.availableChannels = it
        }
    }
}
