package com.velbelix.exoplayer

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved offline license per content id, its key set id stored as URL-safe Base64.
 */
@Entity(tableName = "offline_key_ids")
data class OfflineKeyIdEntity(
    @PrimaryKey val contentId: String,
    val keyIdBase64: String
)
