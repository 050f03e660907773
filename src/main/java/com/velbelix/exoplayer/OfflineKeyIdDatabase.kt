package com.velbelix.exoplayer

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database "k_ids.db" of the offline license key set ids that PlayerDrmOperations saves and
 * restores.
 */
@Database(entities = [OfflineKeyIdEntity::class], version = 1, exportSchema = false)
abstract class OfflineKeyIdDatabase : RoomDatabase() {
    /**
     * A change to OfflineKeyIdEntity needs a higher version and a migration.
     */
    abstract fun keyIdDao(): OfflineKeyIdDao
}
