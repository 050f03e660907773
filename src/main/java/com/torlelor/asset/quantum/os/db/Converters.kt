/*
 * Room type converters: dates are stored as epoch-millisecond longs, and Visit, Package and Bulk
 * objects as Gson JSON strings, all through one shared Gson instance.
 */
package com.torlelor.asset.quantum.os.db

import androidx.room.TypeConverter

import com.torlelor.asset.quantum.core.model.Bulk
import com.torlelor.asset.quantum.core.model.Package
import com.torlelor.asset.quantum.core.model.Visit
import com.google.gson.Gson

import java.util.Date

class Converters {

    /**
     * Null passes through both ways, so nullable Date columns stay null.
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun fromVisitToJson(visit: Visit): String {
        return gson.toJson(visit)
    }

    /**
     * Each reader must parse what its matching writer stored; renaming model fields leaves older
     * JSON rows without those values.
     */
    @TypeConverter
    fun fromJsonToVisit(json: String): Visit {
        return gson.fromJson(json, Visit::class.java)
    }

    @TypeConverter
    fun fromPackageToJson(quantumPackage: Package): String {
        return gson.toJson(quantumPackage)
    }

    @TypeConverter
    fun fromJsonToPackage(json: String): Package {
        return gson.fromJson(json, Package::class.java)
    }

    @TypeConverter
    fun fromBulkToJson(bulk: Bulk): String {
        return gson.toJson(bulk)
    }

    @TypeConverter
    fun fromJsonToBulk(json: String): Bulk {
        return gson.fromJson(json, Bulk::class.java)
    }

    companion object {
        /**
         * Shared by every Converters instance and created on first use.
         */
        private val gson by lazy {
            Gson()
        }
    }
}
