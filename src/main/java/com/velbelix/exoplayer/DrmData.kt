/*
 * Holds a one-shot DRM token shared across threads through a volatile field.
 */
package com.velbelix.exoplayer

object DrmData {
    @Volatile
    var initialToken: String? = null
}
