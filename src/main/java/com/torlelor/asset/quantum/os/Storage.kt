/*
 * Puts the library's storage behind one interface: synchronous key-value preferences, file,
 * resource and asset reads, and bulk persistence returned as RxJava Completable and Single.
 */
package com.torlelor.asset.quantum.os

import com.torlelor.asset.quantum.os.db.BulkEntity
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Key-value preferences, files, resources and the stored bulks, as the library keeps them.
 */
interface Storage {
    fun putString(key: String, value: String)
    fun putLong(key: String, value: Long)
    fun putInt(key: String, value: Int)
    fun putBoolean(key: String, value: Boolean)
    /**
     * Each getter takes its own default, and only getString may return null, so callers of the
     * others always get a value.
     */
    fun getString(key: String, defaultValue: String? = null): String?
    fun getLong(key: String, defaultValue: Long = 0L): Long
    fun getInt(key: String, defaultValue: Int = 0): Int
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean
    fun saveFile(name: String, content: ByteArray)
    fun readFile(name: String): String
    fun readRawResource(id: Int): String
    fun readZipRawResource(id: Int): String
    fun readAsset(name: String): String
    /**
     * The bulk calls are asynchronous RxJava types, unlike the calls above, which return their
     * results directly.
     */
    fun saveBulk(bulkEntity: BulkEntity): Completable
    fun loadBulk(bulkId: String): Single<BulkEntity>
    fun loadAllBulks(): Single<List<BulkEntity>>
    fun deleteBulk(bulkId: String): Completable
    fun deleteAllBulks(): Completable
    fun removeKey(key: String)
}
