/*
 * Holds one piece of user metadata: its type, found by JSON key, and its value. The value is
 * decrypted when a CryptoUtil is supplied and kept as given when one is not.
 */
package com.velbelix.lib.auth.adobe

import com.velbelix.lib.common.crypto.CryptoUtil

data class UserMetadata(
    val metadataType: UserMetadataType,
    val metadata: String?
) {
    companion object {
        fun fromPayload(jsonKey: String, jsonValue: String?, cryptoUtil: CryptoUtil? = null): UserMetadata {
            // The key must exactly match the jsonKey of a UserMetadataType, or !! throws.
            val metadataType = UserMetadataType.findBy(jsonKey)!!

            val decryptedMetadata = if (cryptoUtil != null) {
                // A null decryption result throws here, so metadata is never null when cryptoUtil
                // is given.
                cryptoUtil.decryptMetaDataString(jsonValue)!!
            } else {
                jsonValue
            }

            return UserMetadata(
                metadataType = metadataType,
                metadata = decryptedMetadata
            )
        }
    }
}
