package com.torlelor.asset.quantum

/**
 * Build constants of the library. VENONA_REQ pins a requirements version per app name; none is
 * pinned, so the version the app passes to init applies.
 */
object BuildConfig {
    /**
     * Empty, so every lookup by app name misses and the version passed to init stands.
     */
    @JvmField
    val VENONA_REQ: Map<String, String> = emptyMap()
}
