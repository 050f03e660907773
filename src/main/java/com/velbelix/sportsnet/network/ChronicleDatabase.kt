/*
 * Declares the Room database holding only the feedback event table, version 1, with schema export
 * off.
 */
package com.velbelix.sportsnet.network

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities=[com.velbelix.sportsnet.data.FeedbackOutputEvent::class],
    version=1,
    exportSchema=false,
)
abstract class ChronicleDatabase: RoomDatabase() {
    abstract fun feedbackDao(): FeedbackDao
}
