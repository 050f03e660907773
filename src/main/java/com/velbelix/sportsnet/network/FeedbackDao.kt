/*
 * Room DAO for stored feedback events: reads every row, inserts one, and deletes a given list, all
 * as suspend calls.
 */
package com.velbelix.sportsnet.network

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import com.velbelix.sportsnet.data.FeedbackOutputEvent

@Dao
interface FeedbackDao {
    @Query("Select * from feedback")
    suspend fun getFeedbackUiEvents(): List<FeedbackOutputEvent>
    /**
     * Saving an event whose key already exists overwrites that row.
     */
    @Insert(onConflict = REPLACE)
    suspend fun addFeedbackUiEvent(feedbackEvent: FeedbackOutputEvent)
    @Delete
    suspend fun deleteFeedbackUiEvents(feedbackEvents: List<FeedbackOutputEvent>) : Int // amount deleted
}
