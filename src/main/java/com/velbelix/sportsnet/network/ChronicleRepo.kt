package com.velbelix.sportsnet.network

import android.content.Context
import androidx.room.Room

// sets up the database and exposes its dao
class ChronicleRepo(context: Context)
{
    /**
     * Room builds the database lazily; the first DAO query opens the "db-chronicle" file.
     */
    private val db = Room.databaseBuilder(
        context,
        ChronicleDatabase::class.java,
        "db-chronicle"
    ).build()

    val feedback get() = db.feedbackDao()
}
