package com.velbelix.exoplayer

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Blocking calls: PlayerDrmOperations runs them outside coroutines or inside runBlocking.
 */
@Dao
interface OfflineKeyIdDao {
    /**
     * Oldest first: a replaced row gets a new rowid, so the order is the order of saving.
     */
    @Query("SELECT * FROM offline_key_ids ORDER BY rowid")
    fun getAllSavedKeyIds(): List<OfflineKeyIdEntity>

    @Query("SELECT COUNT(*) FROM offline_key_ids")
    fun countSavedKeyIds(): Int

    /**
     * Null when nothing is saved for the content. contentId is the primary key, so there is at
     * most one row.
     */
    @Query("SELECT keyIdBase64 FROM offline_key_ids WHERE contentId = :contentId")
    fun getSavedKeyIdFor(contentId: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveKeyId(entity: OfflineKeyIdEntity)

    /**
     * Deleting an id that is not saved is a no-op.
     */
    @Query("DELETE FROM offline_key_ids WHERE contentId = :contentId")
    fun deleteSavedKeyIdFor(contentId: String)
}
