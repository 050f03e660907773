/*
 * Backs Storage with three Android stores. Primitive key-value pairs go to one private
 * SharedPreferences file that is opened lazily, and every write goes through putValue. Whole files
 * go to app-private internal storage, alongside read-only access to raw resources and assets. Bulk
 * records go to the database through bulksDao. Bulk operations return Rx types that do nothing
 * until subscribed, and all of them except deleteAllBulks move their work to the io scheduler.
 */
package com.torlelor.asset.quantum.os.imp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.torlelor.asset.quantum.os.Storage
import com.torlelor.asset.quantum.os.db.BulkEntity
import com.torlelor.asset.quantum.os.db.BulksDB
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.GZIPInputStream
import kotlin.io.readBytes

class LocalStorage(private val context: Context, private val db: BulksDB) : Storage {

    /**
     * The preferences file is opened on the first read or write, not at construction, so building
     * this object does no disk work.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE)
    }

    override fun putString(key: String, value: String) {
        putValue(key) {
            putString(key, value)
        }
    }

    override fun putLong(key: String, value: Long) {
        putValue(key) {
            putLong(key, value)
        }
    }

    override fun putInt(key: String, value: Int) {
        putValue(key) {
            putInt(key, value)
        }
    }

    override fun putBoolean(key: String, value: Boolean) {
        putValue(key) {
            putBoolean(key, value)
        }
    }

    /**
     * Returns defaultValue when the key is absent; SharedPreferences throws ClassCastException if
     * the key holds a value of another type.
     */
    override fun getString(key: String, defaultValue: String?): String? = sharedPreferences.getString(key, defaultValue)

    override fun getLong(key: String, defaultValue: Long): Long = sharedPreferences.getLong(key, defaultValue)

    override fun getInt(key: String, defaultValue: Int): Int = sharedPreferences.getInt(key, defaultValue)

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = sharedPreferences.getBoolean(key, defaultValue)


    @Throws(IOException::class)
    override fun saveFile(name: String, content: ByteArray) {
        // Private mode replaces any existing file with the same name instead of appending to it.
        context.openFileOutput(name, Context.MODE_PRIVATE).use {
            it.write(content)
        }
    }

    @Throws(FileNotFoundException::class)
    override fun readFile(name: String): String = context.openFileInput(name).bufferedReader().use {
        it.readText()
    }

    override fun readRawResource(id: Int): String = context.resources.openRawResource(id).use {
        it.bufferedReader().readText()
    }

    /**
     * Decompresses the gzip resource while reading; a resource that is not gzip data fails with an
     * IOException, and use closes both wrapped streams.
     */
    @Throws(IOException::class)
    override fun readZipRawResource(id: Int): String =
        GZIPInputStream(context.resources.openRawResource(id)).bufferedReader().use {
            it.readText()
        }

    /**
     * Reads the whole asset into memory before decoding it as UTF-8.
     */
    override fun readAsset(name: String): String = context.assets.open(name).use {
        String(it.readBytes(), charset = Charsets.UTF_8)
    }

    override fun saveBulk(bulkEntity: BulkEntity): Completable =
        db.bulksDao().insert(bulkEntity).subscribeOn(Schedulers.io())

    override fun loadBulk(bulkId: String): Single<BulkEntity> =
        db.bulksDao().getBulk(bulkId).subscribeOn(Schedulers.io())

    /**
     * Takes only the first list the DAO emits and then completes; if the source completes without
     * emitting, the Single fails with NoSuchElementException.
     */
    override fun loadAllBulks(): Single<List<BulkEntity>> =
        db.bulksDao().getBulks().firstOrError().subscribeOn(Schedulers.io())


    override fun deleteBulk(bulkId: String): Completable =
        db.bulksDao().delete(bulkId).subscribeOn(Schedulers.io())

    /**
     * No scheduler is set here, so the work runs on the subscribing thread unless the DAO picks
     * one itself.
     */
    override fun deleteAllBulks(): Completable = db.bulksDao().deleteAll()

    /**
     * This method only run put action in otherwise method which extend Shared Preferences ,
     * Default SharedPreferences is defined as [STORAGE_KEY]
     * @param run extend SharedPreferences
     */
    private inline fun putValue(key: String, run: SharedPreferences.Editor.() -> Unit) {
        // The edit block applies the change when it exits, so the in-memory value updates at once
        // and the disk write happens in the background.
        sharedPreferences.edit {
            run()
        }
    }

    override fun removeKey(key: String) {
        // Removing a key that is not stored leaves the file unchanged; the removal is applied in
        // the same background way as puts.
        sharedPreferences.edit {
            remove(key)
        }
    }

    companion object {
        /**
         * Changing this name would point to a new, empty preferences file and leave previously
         * stored values unreachable.
         */
        private const val STORAGE_KEY = "asset.acn.com.venona.os.Storage.localStorage"
    }
}
