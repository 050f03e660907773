/*
 * Maps user metadata JSON keys to enum constants, and turns each constant into a MetadataKey
 * request that carries its key name.
 */
package com.velbelix.lib.auth.adobe

import android.util.Pair

import com.adobe.adobepass.accessenabler.models.MetadataKey

enum class UserMetadataType(val jsonKey: String) {

    ZIP("zip"),
    HBA_STATUS("hba_status"),
    HOUSEHOLD_ID("householdID"),
    UPSTREAM_ID("upstreamUserID"),
    USER_ID("userID");

    companion object {
        /**
         * The match is case-sensitive and returns null for an unknown key.
         */
        fun findBy(jsonKey: String): UserMetadataType? {
            return values().find { it.jsonKey == jsonKey }
        }
    }

    /**
     * Each call builds a new MetadataKey whose user_metadata_name argument is this constant's
     * jsonKey, so ZIP gives zip.
     */
    fun toMetadataKey() =
        MetadataKey(3).also {
            it.addArgument(Pair("user_metadata_name", jsonKey))
        }
}
