package com.quaradex.camp.common

/**
 * Drm settings passed with a stream to playStream; every flag defaults to false, so only contentId
 * and licenseConfig are required.
 */
data class CampDRM(
        val contentId: String,
        val licenseConfig: CampLicenseConfiguration,
        val forceL3Security: Boolean = false,
        val forceDrmCertProvisioning: Boolean = false,
        val forceCenc: Boolean = false,
        val secureSurface: Boolean = false              // whether to play in content to secure surface
)
