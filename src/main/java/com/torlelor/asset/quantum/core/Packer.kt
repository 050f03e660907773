/*
 * Gathers messages into a queue and emits them as Bulk batches through an Rx subject. When the
 * visit's hash changes between calls, pending messages are flushed under the earlier visit
 * snapshot before the new message is queued. Each pushed message is also saved to local storage as
 * a one-message bulk. A flush happens for a listed event name, a full queue or a large serialized
 * size; at 20000 characters a MessageSizeException follows the flush.
 */
package com.torlelor.asset.quantum.core

import com.torlelor.asset.quantum.core.exceptions.MessageSizeException
import com.torlelor.asset.quantum.core.model.Bulk
import com.torlelor.asset.quantum.core.model.Package
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.os.Logger
import com.torlelor.asset.quantum.os.Storage
import com.torlelor.asset.quantum.os.db.BulkEntity
import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class Packer constructor(
    private val messageSize: Int,
    private val flushSize: Int,
    private val domain: String,
    private val customer: String,
    private val gson: Gson,
    private val messagesQueue: MessagesQueue,
    private val flushEvents: Set<String>,
    private val localStorage: Storage
) {
    /**
     * Hash of the visit seen at the last addMessage call; it also keys visits.
     */
    private var lastHash: Int? = null
    private val publishSubject: PublishSubject<Bulk> = PublishSubject.create<Bulk>()
    /**
     * Deep copies of each visit, so a batch carries the visit as it was when its messages were
     * queued.
     */
    private val visits = mutableMapOf<Int, Visit>()

    fun getObservable(): Observable<Bulk> = publishSubject

    fun addMessage(message: Package, model: Model) {
        val currentHash = model.visit.hashCode()
        // On the first call lastHash is null, so nothing is flushed.
        if (lastHash != null && lastHash != currentHash) {
            pack(model)
            // The old snapshot is dropped only after pack has used it.
            visits.remove(lastHash!!)
        }
        lastHash = currentHash
        val pushed = messagesQueue.push(message)
        if (pushed) {
            val visit = model.visit.deepCopy<Visit>()
            visits[lastHash!!] = visit
            val bulk = Bulk(domain, customer, visit, listOf(message))
            // The save runs without waiting; a failure is logged and swallowed, so queueing goes
            // on.
            localStorage.saveBulk(BulkEntity(bulk.getBulkId(), bulk))
                .doOnError { e -> Logger.e(TAG, "failed to save bulk ${bulk.getBulkId()}", e) }
                .onErrorComplete()
                .subscribe()
            Logger.v(TAG, "Message ${message.message.sequenceNumber} : ${message.message.name} added to queue")
            val packReady = try {
                canPack(message, visit)
            } catch (e: MessageSizeException) {
                pack(model)
                throw e
            }
            if (packReady) {
                pack(model)
            }
        }
    }

    fun pack(model: Model) {
        if (!messagesQueue.isEmpty) {
            val messages = messagesQueue.flush()
            // Without a stored snapshot, the current visit is copied.
            val visit: Visit = visits[lastHash!!] ?: model.visit.deepCopy<Visit>()
            publishSubject.onNext(Bulk(domain, customer, visit, messages))
        }
    }

    private fun canPack(message: Package, visit: Visit) =
        flushEvents.contains(message.message.name) ||
        messagesQueue.size() >= flushSize ||
        getMessageSize(visit) >= messageSize

    /**
     * Measures the JSON length of the whole queue with its visit. With messageSize 10000, a
     * 12000-character bulk triggers a pack, while a 21000-character bulk throws.
     */
    private fun getMessageSize(visit: Visit?): Int {
        val bulk = Bulk(domain, customer, visit ?: Visit(), messagesQueue.queue)

        val size = gson.toJson(bulk).length
        // hard upper limit on the serialized bulk size
        if (size >= 20000) {
            throw MessageSizeException()
        }
        return size
    }

    companion object {
        private const val TAG = "Packer"
    }
}
