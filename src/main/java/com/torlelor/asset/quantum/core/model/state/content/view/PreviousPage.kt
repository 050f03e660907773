/*
 * Holds a snapshot of a previously viewed page as a mutable data class; Gson maps each field to
 * the JSON key in its @SerializedName, and every field is nullable and defaults to null, so a page
 * can be built from only the known properties.
 */
package com.torlelor.asset.quantum.core.model.state.content.view

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.PageSection
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.PageSubSection
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.SortAndFilter
import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals, hashCode and copy use every constructor property listed here.
 */
data class PreviousPage(
  @SerializedName("pageName")
  var pageName: String? = null,

  @SerializedName("appSection")
  var appSection: String? = null,

  @SerializedName("pageId")
  var pageId: String? = null,

  @SerializedName("pageDisplayType")
  var pageDisplayType: String? = null,

  @SerializedName("pageSequenceNumber")
  var pageSequenceNumber: Int? = null,

  @SerializedName("settings")
  var settings: Map<String, String>? = null,

  @SerializedName("sortAndFilter")
  var sortAndFilter: SortAndFilter? = null,

  @SerializedName("pageSection")
  var pageSection: PageSection? = null,

  @SerializedName("pageSubSection")
  var pageSubSection: PageSubSection? = null,

  @SerializedName("pageViewedTimeMs")
  var pageViewedTimeMs: Long? = null
) : BaseModel()
