/*
 * Serializes access to stored feedback events with one mutex, running each DAO call on the IO
 * dispatcher and converting between UI and stored event types. Reads come back newest first;
 * clearing deletes whatever the read returned.
 */
package com.velbelix.sportsnet.network

import com.velbelix.sportsnet.data.FeedbackUiEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class FeedbackRepo(private val chronicleRepo: ChronicleRepo){

    /**
     * Held around every DAO call; it only orders calls made through this instance.
     */
    private val databaseMutex = Mutex()

    suspend fun getFeedbackUiEvents(): List<FeedbackUiEvent> = databaseMutex.withLock {
        withContext(Dispatchers.IO) {
            chronicleRepo.feedback.getFeedbackUiEvents()
        }
    }
        .map {
            it.asFeedbackUiEvent
        }
        // Newest first, as the feedback request rules read the first match as the latest.
        .sortedByDescending { it.dateTime }

    suspend fun saveFeedbackUiEvent(feedbackEvent: FeedbackUiEvent) =
        databaseMutex.withLock {
            withContext(Dispatchers.IO) {
                chronicleRepo.feedback.addFeedbackUiEvent(feedbackEvent.asFeedbackOutputEvent)
            }
        }

    /**
     * The read and the delete lock separately, since Mutex is not reentrant and nesting would
     * suspend forever.
     */
    suspend fun clearSavedReports() : Int = getFeedbackUiEvents()
        .map { it.asFeedbackOutputEvent }
        .let { events ->
            databaseMutex.withLock {
                withContext(Dispatchers.IO) {
                    chronicleRepo.feedback.deleteFeedbackUiEvents(events)
                }
            }
        }
        .also {
            Timber.d("Deleted ${it} entries")
        }
}
