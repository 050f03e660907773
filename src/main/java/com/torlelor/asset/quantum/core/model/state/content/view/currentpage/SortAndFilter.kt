/*
 * Holds the sorts and filters applied to the current page, which Gson serializes as appliedSorts
 * and appliedFilters. A caller can test a flat key map with shouldPopulate, build an instance from
 * that map, then fold later instances in with merge.
 */
package com.torlelor.asset.quantum.core.model.state.content.view.currentpage

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

data class SortAndFilter(
    @SerializedName("appliedSorts")
    var appliedSorts: List<String>? = null,
    @SerializedName("appliedFilters")
    var appliedFilters: List<String>? = null
) : BaseModel() {
    /**
     * Reads the prefixed map keys rather than the serialized names, and a missing key leaves its
     * list null.
     */
    constructor(data: Map<String, Any?>) : this(
        appliedSorts = (data["currPageAppliedSorts"])?.asListOf(),
        appliedFilters = (data["currPageAppliedFilters"])?.asListOf()
    )

    // Only non-null values of the other instance replace the current ones
    fun merge(sortAndFilter: SortAndFilter) {
        sortAndFilter.appliedFilters?.let { appliedFilters = it }
        sortAndFilter.appliedSorts?.let { appliedSorts = it }
    }

    companion object {
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return data.containsKey("currPageAppliedSorts") ||
                data.containsKey("currPageAppliedFilters")
        }
    }
}
