/*
 * Models video player settings as a profile string map plus a recommended bitrate, built from a
 * flat map. The profile is either taken from a ready-made nested map or assembled from four flat
 * keys. shouldPopulate reports whether any relevant key exists before construction.
 */
package com.torlelor.asset.quantum.core.model.state.playback

import com.torlelor.asset.quantum.core.model.BaseModel
import com.google.gson.annotations.SerializedName

data class VideoPlayerSettings constructor(
    @SerializedName("profile")
    var profile: Map<String, String>? = null,
    @SerializedName("recommendedBitrateBps")
    var recommendedBitrateBps: Int? = null
): BaseModel() {

    @Suppress("UNCHECKED_CAST")
    constructor(data: Map<String, Any?>) : this(
        populateProfile(data),
        data["videoPlyrSetProfileRcmdBps"] as Int?
    )

    companion object {
        // Keys of the assembled profile map. A nested videoPlyrSetProfile map is taken as it is,
        // so its keys need not match these.
        private const val PROFILE_DRM_SECURITY_LEVEL = "drmSecurityLevel"
        private const val PROFILE_NAME = "profileName"
        private const val PROFILE_ALGORITHM = "algorithm"
        private const val PROFILE_STARTING_BITRATE = "startingBitrate"

        @Suppress("UNCHECKED_CAST")
        private fun populateProfile(data: Map<String, Any?>): Map<String, String>? {
            return if (data.containsKey("videoPlyrSetProfile")) {
                // The safe cast gives null for a non-map value. Element types are not checked, so
                // non-String entries pass through.
                data["videoPlyrSetProfile"] as? MutableMap<String, String>
            } else {
                // Null or absent values are skipped and the rest become strings. For example, name
                // "HD" and start bitrate 3000000 give {profileName=HD, startingBitrate=3000000}.
                // If none are present, the result is an empty map, not null.
                val profile = mutableMapOf<String, String>()
                data["videoPlyrSetProfileDrmSecurityLevel"]?.let { value ->
                    profile[PROFILE_DRM_SECURITY_LEVEL] = value.toString()
                }
                data["videoPlyrSetProfileName"]?.let { value ->
                    profile[PROFILE_NAME] = value.toString()
                }
                data["videoPlyrSetProfileAlg"]?.let { value ->
                    profile[PROFILE_ALGORITHM] = value.toString()
                }
                data["videoPlyrSetProfileStartBitrate"]?.let { value ->
                    profile[PROFILE_STARTING_BITRATE] = value.toString()
                }
                return profile
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun shouldPopulate(data: Map<String, Any?>) : Boolean {
            // Also counts videoPlyrSetProfileRcmdBps, which feeds recommendedBitrateBps rather
            // than the profile.
            return data.containsKey("videoPlyrSetProfile") ||
                    data.containsKey("videoPlyrSetProfileDrmSecurityLevel") ||
                    data.containsKey("videoPlyrSetProfileName") ||
                    data.containsKey("videoPlyrSetProfileAlg") ||
                    data.containsKey("videoPlyrSetProfileRcmdBps") ||
                    data.containsKey("videoPlyrSetProfileStartBitrate")
        }
    }
}
