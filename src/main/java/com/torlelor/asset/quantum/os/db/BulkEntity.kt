/*
 * Room row for the bulks table, keyed by string id, carrying a failure counter and a timestamp.
 */
package com.torlelor.asset.quantum.os.db

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.torlelor.asset.quantum.core.model.Bulk

import java.util.Date

@Entity(tableName = "bulks")
class BulkEntity(@PrimaryKey val id: String, val bulk: Bulk) {
    var failedCount = 0
    var date: Date = Date()
}
