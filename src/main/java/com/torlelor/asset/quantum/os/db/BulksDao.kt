/*
 * Room access to the bulks table; each call returns an RxJava type that does its work only when
 * subscribed.
 */
package com.torlelor.asset.quantum.os.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface BulksDao {

    @Update
    fun update(vararg bulks: BulkEntity): Completable

    /**
     * REPLACE means inserting an existing id overwrites the whole row, including failedCount and
     * date.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg bulks: BulkEntity): Completable

    @Delete
    fun delete(bulkEntity: BulkEntity): Completable

    @Query("DELETE FROM bulks WHERE id = :bulkId")
    fun delete(bulkId: String): Completable

    @Query("DELETE FROM bulks")
    fun deleteAll(): Completable

    /**
     * Re-emits the full list each time the bulks table changes.
     */
    @Query("SELECT * FROM bulks")
    fun getBulks(): Flowable<List<BulkEntity>>

    /**
     * Errors instead of emitting when no row has this id.
     */
    @Query("SELECT * FROM bulks WHERE id = :bulkId ")
    fun getBulk(bulkId: String): Single<BulkEntity>
}
