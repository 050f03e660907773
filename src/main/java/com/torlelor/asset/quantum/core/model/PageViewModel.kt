/*
 * Mutable holder pairing an event case id and current page with nullable init, partial and
 * complete render times.
 */
package com.torlelor.asset.quantum.core.model

import com.torlelor.asset.quantum.core.model.state.content.view.CurrentPage

class PageViewModel {
    var eventCaseId: String? = null
    var initRenderTimes: Long? = null
    var currentPage: CurrentPage? = null
    var partialRenderTime: Long? = null
    var completeRenderTime: Long? = null
}
