/*
 * Describes one search as a JSON-serialisable model, built either through Gson field names or from
 * a loose key-value map with search-prefixed keys. A caller can check shouldPopulate on the map,
 * build a Search from it, then fold it into an existing Search with merge, so later partial
 * updates add to earlier values rather than erase them.
 */
package com.torlelor.asset.quantum.core.model.state.content.view

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.state.content.view.search.SearchResult
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

data class Search(
  @SerializedName("numberOfSearchResults")
  var numberOfSearchResults: Int? = null,

  @SerializedName("selectedResultName")
  var selectedResultName: String? = null,

  @SerializedName("text")
  var text: String? = null,

  @SerializedName("searchType")
  var searchType: String? = null,

  @SerializedName("results")
  var results: List<String>? = null,

  @SerializedName("queryId")
  var queryId: String? = null,

  @SerializedName("selectedResultFacet")
  var selectedResultFacet: String? = null,

  @SerializedName("resultsMs")
  var resultsMs: Int? = null,

  @SerializedName("searchId")
  var searchId: String? = null,

  @SerializedName("searchResults")
  var searchResults: List<SearchResult>? = null
) : BaseModel() {

  /**
   * Each cast throws ClassCastException if the map holds another type under that key, for example
   * a Double under searchElem; searchId goes through toString instead, so 42 becomes "42".
   */
  constructor(data: Map<String, Any?>) : this(
    numberOfSearchResults = data["searchElem"] as Int?,
    selectedResultName = data["searchSelResultName"] as String?,
    text = data["searchText"] as String?,
    searchType = data["searchType"] as String?,
    queryId = data["searchQueryId"] as String?,
    selectedResultFacet = data["searchSelResultFacet"] as String?,
    resultsMs = data["searchResultsMs"] as Int?,
    searchId = data["searchId"]?.toString(),
    searchResults = data["searchResults"]?.asListOf(),
  )

  /**
   * Copies only the argument's non-null fields, so missing data never clears a value: with text
   * "a", merging a text of null keeps "a", while merging "b" gives "b".
   */
  fun merge(search: Search) {
    search.numberOfSearchResults?.let {
      this.numberOfSearchResults = it
    }
    search.selectedResultName?.let {
      this.selectedResultName = it
    }
    search.text?.let {
      this.text = it
    }
    search.searchType?.let {
      this.searchType = it
    }
    search.queryId?.let {
      this.queryId = it
    }
    search.selectedResultFacet?.let {
      this.selectedResultFacet = it
    }
    search.resultsMs?.let {
      this.resultsMs = it
    }
    search.searchId?.let {
      this.searchId = it
    }
    search.searchResults?.let {
      this.searchResults = it
    }
  }

  companion object {

    /**
     * Returns true when any listed key is present, even one mapped to null, because containsKey
     * ignores the value.
     */
    fun shouldPopulate(data: Map<String, Any?>): Boolean {
      return data.containsKey("searchType") ||
        data.containsKey("searchText") ||
        data.containsKey("searchElem") ||
        data.containsKey("searchSelResultName") ||
        data.containsKey("searchQueryId") ||
        data.containsKey("searchSelResultFacet") ||
        data.containsKey("searchResultsMs") ||
        data.containsKey("searchId") ||
        data.containsKey("searchResults")
    }
  }
}
