/*
 * Holds the license server URL, a saved-license limit, and a DRM token with an optional refresh
 * callback.
 */
package com.quaradex.camp.common

class CampLicenseConfiguration(val licenseUrl: String,
                               val maxSavedLicenses: Int = 0,
                               val drmToken: String,
                               val drmTokenCallback: DrmTokenCallback? = null) {
    interface DrmTokenCallback {
        fun refreshDrmToken(): String
    }
}
