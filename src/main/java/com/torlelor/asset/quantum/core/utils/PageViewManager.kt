package com.torlelor.asset.quantum.core.utils

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.constants.RenderStatus
import com.torlelor.asset.quantum.core.model.PageData
import com.torlelor.asset.quantum.core.model.state.content.View
import com.torlelor.asset.quantum.core.model.state.content.view.CurrentPage
import com.torlelor.asset.quantum.core.model.state.content.view.PreviousPage
import com.torlelor.asset.quantum.core.model.state.content.view.currentpage.RenderDetails
import com.torlelor.asset.quantum.os.Logger
import com.torlelor.asset.quantum.os.TimeProvider
import java.util.Timer
import java.util.TimerTask

class PageViewManager(
    private val time: TimeProvider,
    private val timeoutMs: Long,
    private val pageListener: PageListener
) {
    private val pageData: PageData = PageData()
    private var timer: Timer? = null

    interface PageListener {
        fun onTrackPageView(
            eventCaseId: String,
            data: Map<String, Any?> = emptyMap(),
            options: Map<EventOptions, Any?>? = null
        )
    }

    companion object {
        private const val TAG = "PageViewManager"
        /**
         * The counter lives in the companion object, so every PageViewManager shares it and
         * resetSequence on one instance resets numbering for all.
         */
        private var id: Int = 0 // page counter
    }

    /**
     * Start recording new page
     * [eventCaseId] Identifier for the page
     * [data] Attached data for the page
     * [view] Active View object
     * [options] This can be used to override EventOptions for this API call * or provide additional data if needed.
     */
    @Synchronized
    fun addPage(
        eventCaseId: String,
        data: Map<String, Any?>,
        view: View,
        options: Map<EventOptions, Any?>? = null,
    ) {
        // If same page is coming ignore.
        if (isPageInProgress(eventCaseId)) {
            Logger.v(TAG, "Ignoring : $eventCaseId. Same eventCase is in progress")
            return
        }

        // If existing page is there. Cancel that one. There might be multiple source of page. Last one will win
        if (isOtherPageInProgress()) {
            // The page being replaced is reported with NO_RENDER before the new page is recorded,
            // so the newest page wins.
            cancelPage(view)
        }

        // Move current page to previous page
        if (view.currentPage != null) {
            // The old current page must be copied to previousPage before view.currentPage is
            // overwritten below.
            setPreviousPage(view)
        }

        val currentPage = CurrentPage(data)
        // Sequence numbers start at 0 and rise by one for each page added, including pages later
        // cancelled or timed out.
        currentPage.pageSequenceNumber = id++

        if (currentPage.renderDetails == null) {
            currentPage.renderDetails = RenderDetails()
        }

        // Set init render timestamp
        val timestamp = options?.get(EventOptions.TIMESTAMP) as Long?
        currentPage.renderDetails?.renderInitTimestamp = timestamp ?: time.currentTimeMillis()

        // Set current page.
        view.currentPage = currentPage

        // Backup page data
        pageData.intiTimestamp = options?.get(EventOptions.REALTIME) as Long? ?: time.realTimeMillis()
        pageData.partialRenderTimestamp = null
        pageData.completeRenderTimestamp = null
        pageData.eventCaseId = eventCaseId
        pageData.currentPage = currentPage
        pageData.initData = data

        // Timeout the page if render has not completed.
        scheduleTimer()

        Logger.v(TAG, "Added : $eventCaseId\t$data")
    }

    /**
     * Cancel ongoing page. [view] Active View object
     */
    private fun cancelPage(view: View) {
        // Cancel timeout. We should not timeout what we didn't start
        Logger.v(TAG, "Canceling : ${pageData.eventCaseId}")
        cancelTimer()

        //Update view render flag
        view.currentPage?.renderDetails?.viewRenderedStatus = RenderStatus.NO_RENDER.value

        //Store eventCaseId before data clear
        val eventCaseId = pageData.eventCaseId
        // eventCaseId was copied above because clearPageData nulls it and the listener still needs
        // it.
        clearPageData()

        //Call for page render event with empty data
        eventCaseId?.let {
            pageListener.onTrackPageView(eventCaseId, data = mapOf(), options = mapOf(EventOptions.TIMESTAMP to time.currentTimeMillis()))
        }
    }

    /**
     * Dead page cleanup ...used to handle those page which are not getting any events
     */
    private fun timeoutPage() {
        Logger.w(TAG, "Timeout : ${pageData.eventCaseId}")
        cancelTimer()

        //update view render flag
        pageData.currentPage?.renderDetails?.viewRenderedStatus = RenderStatus.TIMEOUT.value

        //Store eventCaseId before data clear
        val eventCaseId = pageData.eventCaseId
        clearPageData()

        //Call for page render event with empty data
        eventCaseId?.let {
            pageListener.onTrackPageView(eventCaseId, data = mapOf(), options = mapOf(EventOptions.TIMESTAMP to time.currentTimeMillis()))
        }
    }

    /**
     * Whether page is already in progress
     */
    fun isPageInProgress(eventCaseId: String): Boolean {
        // This is a plain string comparison, so repeated addPage calls with the same id are
        // ignored until that page finishes.
        return eventCaseId == pageData.eventCaseId
    }

    /**
     * Whether some other page is in progress
     */
    fun isOtherPageInProgress(): Boolean {
        return pageData.eventCaseId != null
    }

    /**
     * Update page render status
     * [eventCaseId] Identifier for the page
     * [renderStatus] #RenderStatus object to send from client
     * [data] Attached data for the page
     * [options] This can be used to override EventOptions for this API call * or provide additional data if needed.
     */
    @Synchronized
    fun updateStatus(
        eventCaseId: String,
        renderStatus: RenderStatus,
        data: Map<String, Any?>? = null,
        options: Map<EventOptions, Any?>? = null
    ) {
        // If other page is sending status ignore.
        if (pageData.eventCaseId != null && eventCaseId != pageData.eventCaseId) {
            // A status update for any page other than the one in progress is dropped; with no page
            // in progress it still passes but finds no current page.
            Logger.w(TAG, "Ignoring status update for $eventCaseId. ${pageData.eventCaseId} is in progress")
            return
        }

        Logger.v(TAG, "Update : $eventCaseId to $renderStatus: $data")

        pageData.currentPage?.let { page ->
            page.renderDetails?.let { renderDetails ->

                //state variable set
                val timestamp = options?.get(EventOptions.TIMESTAMP) as Long?
                val eventTimestamp = timestamp ?: time.currentTimeMillis()
                val realTs = (options?.get(EventOptions.REALTIME) as Long?) ?: time.realTimeMillis()
                renderDetails.viewRenderedStatus = renderStatus.value

                when (renderStatus) {
                    // If complete we will update the timestamp and will trigger trackAction
                    RenderStatus.COMPLETE -> {
                        renderDetails.fullyRenderedTimestamp = eventTimestamp
                        pageData.completeRenderTimestamp = realTs
                        // Wall time is narrowed to Int before subtracting, so both values wrap the
                        // same way; e.g. init 1000 and now 1850 give 850 ms only while the
                        // difference fits in an Int.
                        renderDetails.fullyRenderedMs = realTs.toInt() - pageData.intiTimestamp!!.toInt()

                        val isLazyLoad = pageData.currentPage?.renderDetails?.isLazyLoad
                        if (isLazyLoad == false) {
                            renderDetails.partialRenderedTimestamp = eventTimestamp
                            renderDetails.partialRenderedMs = renderDetails.fullyRenderedMs
                        } else {
                            // For lazy loads, an earlier PARTIAL update keeps its own values;
                            // otherwise partial values default to the full render values.
                            if (renderDetails.partialRenderedMs == null) { //update partialRenderedMS with fullyRenderedMS
                                renderDetails.partialRenderedMs = renderDetails.fullyRenderedMs
                            }
                            if (renderDetails.partialRenderedTimestamp == null) { //update partialRenderedTimestamp with fullyRenderedTimestamp
                                renderDetails.partialRenderedTimestamp = renderDetails.fullyRenderedTimestamp
                            }
                        }

                        // Cancel timer
                        cancelTimer()

                        // Send the update
                        val mergedData = pageData.initData?.toMutableMap() ?: mutableMapOf()
                        if (data != null) mergedData.putAll(data)

                        // Clearing happens before the listener call so that a nested addPage from
                        // the callback sees no page in progress.
                        clearPageData()
                        // SET_VALUE is removed from the options passed to the listener; all other
                        // options pass through.
                        pageListener.onTrackPageView(eventCaseId, mergedData, options = options?.filterKeys { it != EventOptions.SET_VALUE })
                    }

                    // Cancel Timeout, and will trigger trackAction
                    RenderStatus.TIMEOUT, RenderStatus.NO_RENDER -> {
                        // Cancel timer
                        cancelTimer()

                        // Send the update
                        val mergedData = pageData.initData?.toMutableMap() ?: mutableMapOf()
                        if (data != null) mergedData.putAll(data)
                        clearPageData()
                        pageListener.onTrackPageView(eventCaseId, mergedData, options = options?.filterKeys { it != EventOptions.SET_VALUE })
                    }

                    // Partial render
                    RenderStatus.PARTIAL -> {
                        // Update realtimeMS
                        pageData.partialRenderTimestamp = realTs
                        pageData.currentPage?.renderDetails?.partialRenderedTimestamp = eventTimestamp
                        // The partial render duration is measured from the same realtime origin as
                        // the full render, so it compares directly with fullyRenderedMs.
                        pageData.currentPage?.renderDetails?.partialRenderedMs = realTs.toInt() - pageData.intiTimestamp!!.toInt()

                        // Merge the new data
                        if (data != null && data.isNotEmpty()) {
                            // Wrapping the extra data in a CurrentPage lets it be merged field by
                            // field into the page in progress.
                            val page = CurrentPage(data)
                            pageData.currentPage?.let { currentPage ->
                                currentPage.merge(page)
                            }
                        }

                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Move current page to previous
     */
    private fun setPreviousPage(view: View) {
        // The previous page's duration runs from its latest known render point; if none was ever
        // recorded, it falls back to the current time, giving 0.
        val previousReferenceTime = pageData.completeRenderTimestamp
            ?: pageData.partialRenderTimestamp
            ?: pageData.intiTimestamp
            ?: time.realTimeMillis()
        val previousPage = PreviousPage(
            view.currentPage?.pageName,
            view.currentPage?.appSection,
            view.currentPage?.pageId,
            view.currentPage?.pageDisplayType,
            view.currentPage?.pageSequenceNumber,
            view.currentPage?.settings,
            view.currentPage?.sortAndFilter,
            view.currentPage?.pageSection,
            view.currentPage?.pageSubSection,
            time.realTimeMillis() - previousReferenceTime
        )
        view.previousPage = previousPage
    }

    /**
     * Reset counter
     */
    fun resetSequence() {
        id = 0
    }

    /**
     * Get current page eventCaseId
     */
    fun getCurrentEventCaseId(): String? {
        return pageData.eventCaseId
    }

    /**
     * Wrapper overtimeout/cleanup
     */
    private fun scheduleTimer() {
        // Only one timeout may be pending; a stale timer would otherwise time out the page that
        // replaced it.
        cancelTimer()
        val scheduled = Timer()
        timer = scheduled
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread; if the page completed or was cancelled just before
                // firing, eventCaseId is null and nothing is sent.
                synchronized(this@PageViewManager) {
                    if (timer === scheduled && pageData.eventCaseId != null) {
                        timeoutPage()
                    }
                }
            }
        }, timeoutMs)
    }

    /**
     * Wrapper to cancel currently running timer
     */
    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    /**
     * Clear current page data
     */
    private fun clearPageData() {
        // The timestamps in pageData are kept so setPreviousPage can still use them for the next
        // page.
        pageData.currentPage = null
        pageData.eventCaseId = null
        pageData.initData = null
    }
}
