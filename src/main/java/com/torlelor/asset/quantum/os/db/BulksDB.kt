/*
 * Version-1 Room database over the package and bulk tables, using Converters for non-column types
 * and exposing one DAO.
 */
package com.torlelor.asset.quantum.os.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [PackageEntity::class, BulkEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class BulksDB : RoomDatabase() {
    abstract fun bulksDao(): BulksDao
}
