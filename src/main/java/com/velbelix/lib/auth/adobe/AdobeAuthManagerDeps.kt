/*
 * Bundles lazy suppliers for the real and fake zip provider lists and for MVPD provider records.
 */
package com.velbelix.lib.auth.adobe

import com.velbelix.sportsnet.data.ProviderJson

data class AdobeAuthManagerDeps(
    val realZipProvidersProvider: () -> List<String>,
    val fakeZipProvidersProvider: () -> List<String>,
    val mvpdsProvider: () -> List<ProviderJson>
)
