/*
 * Sends one bulk of messages to a collector endpoint as a Runnable, retrying on failure and
 * handing itself to a shared retry set when offline. run() posts the bulk through
 * CollectorService. When the server answers with success, 400 or 500, the locally stored entry for
 * each message is deleted. Other status codes or thrown exceptions cause a linear backoff and
 * another try. Network loss at any check stops the loop and queues the task instead.
 */
package com.torlelor.asset.quantum.core

import com.torlelor.asset.quantum.core.model.Bulk
import com.torlelor.asset.quantum.core.services.CollectorService
import com.torlelor.asset.quantum.os.Logger
import com.torlelor.asset.quantum.os.NetworkProvider
import com.torlelor.asset.quantum.os.Storage

class CollectorTask(private val collector: CollectorService,
                    private val bulk: Bulk, private val localStorage: Storage,
                    private val endpoint: String,
                    private val network: NetworkProvider,
                    private val retryTasks: MutableSet<CollectorTask>,
                    private val authorization: String?
) : Runnable {
    companion object {
        private val TAG = CollectorTask::class.java.simpleName
        private const val MAX_RETRY = 1
        private const val DELAY_MS = 500L
    }

    private var retryCount = 0

    val retry: Int
        get() {
            return retryCount
        }

    override fun run() {

        do {
            val proceed = try {
                if (!network.isConnected()) {
                    addToRetry()
                    return
                }
                val resp = collector.track(endpoint,authorization, bulk).execute()
                when {
                    // 400 and 500 count as final along with success, so the bulk is removed
                    // locally rather than sent again.
                    resp.isSuccessful || resp.code() == 400
                            || resp.code() == 500 -> {
                        bulk.messages.forEach { m ->
                            val filename = "${bulk.visit.visitId}|${m.message.sequenceNumber}.${m.message.name}."
                            localStorage.deleteBulk(filename )
                                    .doOnError {
                                        Logger.e(TAG, "Failed to delete bulk $filename", it) }
                                    .onErrorComplete()
                                    .subscribe()
                        }
                        true
                    }
                    else -> {
                        Logger.d(TAG, "error ${resp.code()}, retryCount=$retryCount")
                        retryCount++
                        if (!network.isConnected()) {
                            addToRetry()
                            return
                        }
                        // Backoff grows linearly: 500 ms after the first failure and 1000 ms after
                        // the second.
                        Thread.sleep(DELAY_MS * retryCount)
                        false
                    }
                }

            } catch (e: Exception) {
                Logger.e(TAG, "retryCount=$retryCount, ${e.message}", e)
                retryCount++
                if (!network.isConnected()) {
                    addToRetry()
                    return
                }
                Thread.sleep(DELAY_MS * retryCount)
                false
            }

        } while (!proceed && retryCount <= MAX_RETRY)
    }

    private fun addToRetry() {
        // Set.add returns false if this task is already queued, so the message is logged only when
        // the task is newly added.
        if (retryTasks.add(this)) {
            Logger.i(TAG, "adding bulk ${bulk.getBulkId()} to retry when connected")
        }
    }

}
