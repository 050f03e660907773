package com.velbelix.lib.common.crypto

import android.content.Context
import android.util.Base64
import com.velbelix.sportsnet.R
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import timber.log.Timber

/**
 * Decrypts the user metadata the sign-in service sends: Base64 of a 12-byte IV followed by the
 * AES-GCM ciphertext, under a key derived from the app's software statement.
 */
class CryptoUtil private constructor(private val key: SecretKeySpec) {

    companion object {
        private const val IV_SIZE = 12
        /**
         * A 128-bit tag takes the last 16 bytes of the ciphertext.
         */
        private const val TAG_BITS = 128

        @Volatile
        private var instance: CryptoUtil? = null

        /**
         * Double-checked locking on a volatile field, so the key is derived once per process.
         */
        fun getInstance(context: Context): CryptoUtil = instance ?: synchronized(this) {
            instance ?: CryptoUtil(
                SecretKeySpec(
                    MessageDigest.getInstance("SHA-256")
                        .digest(context.getString(R.string.software_statement).toByteArray(Charsets.UTF_8)),
                    "AES"
                )
            ).also { instance = it }
        }
    }

    /** Returns null for a null value or one that does not decrypt under this key. */
    fun decryptMetaDataString(encrypted: String?): String? {
        if (encrypted == null) return null
        return try {
            val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV is the first 12 bytes. Input shorter than 12 bytes throws
            // IllegalArgumentException, caught below.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
            // For example, 40 decoded bytes are 12 of IV and 28 of ciphertext, of which 16 are the
            // tag, leaving 12 bytes of text.
            String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            Timber.e(e, "Cannot decrypt metadata")
            null
        } catch (e: IllegalArgumentException) {
            Timber.e(e, "Metadata is not Base64")
            null
        }
    }
}
