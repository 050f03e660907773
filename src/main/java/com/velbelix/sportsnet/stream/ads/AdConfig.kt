package com.velbelix.sportsnet.stream.ads

/**
 * Ad config.
 */
data class AdConfig(val networkId: Int, val serverUrl: String, val profile: String, val siteSectionId: String,
                    val slotId: String, val videoAssetId: String)
