/*
 * Mutable holder pairing an event case id and current page with the optional init payload and the
 * nullable timestamps for init, partial render and complete render.
 */
package com.torlelor.asset.quantum.core.model

import com.torlelor.asset.quantum.core.model.state.content.view.CurrentPage

class PageData (
    var eventCaseId: String? = null,
    var currentPage: CurrentPage? = null
) {
    var intiTimestamp: Long? = null
    var initData: Map<String, Any?>? = null
    var partialRenderTimestamp: Long? = null
    var completeRenderTimestamp: Long? = null
}
