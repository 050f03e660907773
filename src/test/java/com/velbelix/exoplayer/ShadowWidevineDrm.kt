/*
 * Robolectric replaces each MediaDrm method with the @Implementation here that has the same
 * signature. The fixed values make the DRM path the same on every run: one session id, a key
 * request whose data is "challenge", and key set ids built from the server's response. The
 * property map lets a level the player writes be read back later. Every other call does nothing.
 */
package com.velbelix.exoplayer

import android.media.MediaDrm
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Test shadow of android.media.MediaDrm (Robolectric has none): an L1 Widevine CDM whose key
 * requests go out through the app's callback and whose responses give an offline key set id.
 */
@Implements(MediaDrm::class)
class ShadowWidevineDrm {
    companion object {
        /**
         * This is static, matching the static MediaDrm method, and every scheme UUID is reported
         * as supported.
         */
        @JvmStatic @Implementation fun isCryptoSchemeSupported(uuid: UUID) = true
    }

    /**
     * The security level starts at L1. setPropertyString can change it, and later reads see the
     * new value.
     */
    private val properties = mutableMapOf("securityLevel" to "L1")

    @Implementation fun __constructor__(uuid: UUID) {}
    @Implementation fun openSession(): ByteArray = byteArrayOf(1)
    @Implementation fun closeSession(sessionId: ByteArray) {}
    /**
     * KeyRequest has no public constructor, so one is built by reflection and its private data and
     * default URL fields are filled in.
     */
    @Implementation fun getKeyRequest(scope: ByteArray, init: ByteArray?, mimeType: String?, keyType: Int,
                                      optionalParameters: HashMap<String, String>?): MediaDrm.KeyRequest =
        ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java).also {
            ReflectionHelpers.setField(it, "mData", "challenge".toByteArray())
            ReflectionHelpers.setField(it, "mDefaultUrl", "")
        }
    /**
     * The key set id is "ksid-" followed by the response bytes. With the test server's "licence"
     * body this gives "ksid-licence".
     */
    @Implementation fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray = "ksid-".toByteArray() + response
    @Implementation fun queryKeyStatus(sessionId: ByteArray) = hashMapOf("LicenseDurationRemaining" to "3600", "PlaybackDurationRemaining" to "3600")
    /**
     * Any property that was never set reads as an empty string.
     */
    @Implementation fun getPropertyString(name: String): String = properties[name] ?: ""
    @Implementation fun setPropertyString(name: String, value: String) { properties[name] = value }
    @Implementation fun getMaxHdcpLevel() = MediaDrm.HDCP_V2
    @Implementation fun setOnEventListener(listener: MediaDrm.OnEventListener?) {}
    @Implementation fun close() {}
    @Implementation fun release() {}
    @Implementation fun finalize() {}
}
