/*
 * Maps a flat key-value map, with keys prefixed "currPage" or "view", into a page-state model that
 * Gson serializes under shorter names. The map constructor reads scalar keys directly. It builds
 * each nested section only when that section's own shouldPopulate accepts the same map, so several
 * models read one shared map. The companion shouldPopulate lets a caller decide whether to build a
 * CurrentPage at all. merge then folds a later snapshot into an existing instance, field by field.
 */
package com.torlelor.asset.quantum.core.model.state.content.view

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.ChannelLineup
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.Component
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.Elements
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.Navigation
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.PageSection
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.PageSubSection
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.RenderDetails
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.SortAndFilter
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

data class CurrentPage(
    @SerializedName("pageName") var pageName: String? = null,
    @SerializedName("appSection") var appSection: String? = null,
    @SerializedName("pageId") var pageId: String? = null,
    @SerializedName("pageDisplayType") var pageDisplayType: String? = null,
    @SerializedName("pageSequenceNumber") var pageSequenceNumber: Int? = null,
    @SerializedName("settings") var settings: Map<String, String>? = null,
    @SerializedName("sortAndFilter") var sortAndFilter: SortAndFilter? = null,
    @SerializedName("pageSection") var pageSection: PageSection? = null,
    @SerializedName("pageSubSection") var pageSubSection: PageSubSection? = null,
    @SerializedName("navigation") var navigation: Navigation? = null,
    @SerializedName("renderDetails") var renderDetails: RenderDetails? = null,
    @SerializedName("elements") var elements: Elements? = null,
    @SerializedName("channelLineup") var channelLineup: ChannelLineup? = null,
    @SerializedName("components") var components: List<Component>? = null,
    @SerializedName("parentMarket") var parentMarket: String? = null,
    @SerializedName("childMarket") var childMarket: String? = null,
    @SerializedName("pageTitle") var pageTitle: String? = null,
    @SerializedName("pageType") var pageType: String? = null
) : BaseModel() {
    /**
     * Each `as` cast throws ClassCastException if the key holds a value of another type; an absent
     * key or null value gives null. For example, {"currPageName": "Home"} yields pageName "Home".
     * Every nested section stays null because none of their shouldPopulate checks matches.
     */
    constructor(data: Map<String, Any?>) : this(
        pageName = data["currPageName"] as String?,
        appSection = data["currPageAppSection"] as String?,
        pageId = data["currPageId"] as String?,
        pageDisplayType = data["currPagePageDisplayType"] as String?,
        pageSequenceNumber = data["currPagePageSeqNumber"] as Int?,
        settings = data["currPageSettings"] as Map<String, String>?,
        sortAndFilter = if (SortAndFilter.shouldPopulate(data)) SortAndFilter(data) else null,
        pageSection = if (PageSection.shouldPopulate(data)) PageSection(data) else null,
        pageSubSection = if (PageSubSection.shouldPopulate(data)) PageSubSection(data) else null,
        navigation = if (Navigation.shouldPopulate(data)) Navigation(data) else null,
        renderDetails = if (RenderDetails.shouldPopulate(data)) RenderDetails(data) else null,
        elements = if (Elements.shouldPopulate(data)) Elements(data) else null,
        channelLineup = if (ChannelLineup.shouldPopulate(data)) ChannelLineup(data) else null,
        components = data["currPageComponents"]?.asListOf(),
        parentMarket = data["viewParentMarket"] as String?,
        childMarket = data["viewChildMarket"] as String?,
        pageTitle = data["currPageTitle"] as String?,
        pageType = data["currPagePageType"] as String?
    )

    /**
     * Mutates this instance in place. A null field in the argument leaves the current value
     * unchanged, so a partial update cannot clear data. Fields not listed below keep their current
     * value.
     */
    fun merge(currentPage: CurrentPage) {
        currentPage.pageName?.let { pageName = it }
        currentPage.appSection?.let { appSection = it }
        currentPage.pageId?.let { pageId = it }
        currentPage.pageDisplayType?.let { pageDisplayType = it }
        currentPage.settings?.let { settings = it }
        // If the current section exists, the incoming one is merged into it and the assignment is
        // skipped. If it is null, the merge call does nothing and the incoming object itself is
        // adopted. The two steps must stay in this order, or a freshly adopted section would be
        // merged with itself.
        currentPage.sortAndFilter?.let {
            sortAndFilter?.merge(it)
            if (sortAndFilter == null) sortAndFilter = it
        }
        currentPage.pageSection?.let {
            pageSection?.merge(it)
            if (pageSection == null) pageSection = it
        }
        currentPage.pageSubSection?.let {
            pageSubSection?.merge(it)
            if (pageSubSection == null) pageSubSection = it
        }
        currentPage.navigation?.let {
            navigation?.merge(it)
            if (navigation == null) navigation = it
        }
        currentPage.elements?.let {
            elements?.merge(it)
            if (elements == null) elements = it
        }
        currentPage.channelLineup?.let {
            channelLineup?.merge(it)
            if (channelLineup == null) channelLineup = it
        }
        // Lists and maps such as settings are replaced whole, not combined element by element.
        currentPage.components?.let { components = it }
        currentPage.parentMarket?.let { parentMarket = it }
        currentPage.childMarket?.let { childMarket = it }
        currentPage.pageTitle?.let { pageTitle = it }
        currentPage.pageType?.let { pageType = it }
    }

    companion object {
        /**
         * Returns true if any key this model or its nested sections read is present. containsKey
         * also matches keys whose value is null, so {"currPageId": null} returns true and the
         * constructor then yields an instance whose fields are all null. The nested checks run
         * over the same map, so a key belonging only to a section, such as one for Navigation, is
         * enough to build the page.
         */
        fun shouldPopulate(data: Map<String, Any?>): Boolean =
            data.containsKey("currPageName") || data.containsKey("currPageAppSection") ||
                data.containsKey("currPageId") ||
                data.containsKey("currPagePageDisplayType") ||
                data.containsKey("currPagePageSeqNumber") ||
                data.containsKey("currPageSettings") ||
                SortAndFilter.shouldPopulate(data) ||
                PageSection.shouldPopulate(data) ||
                PageSubSection.shouldPopulate(data) ||
                Navigation.shouldPopulate(data) ||
                RenderDetails.shouldPopulate(data) ||
                Elements.shouldPopulate(data) ||
                ChannelLineup.shouldPopulate(data) ||
                data.containsKey("currPageComponents") ||
                data.containsKey("viewParentMarket") ||
                data.containsKey("viewChildMarket") ||
                data.containsKey("currPageTitle") ||
                data.containsKey("currPagePageType")
    }
}
