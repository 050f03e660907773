/*
 * Fetches the network service from the Koin container of an Android component, packaged as a
 * no-argument function so the lookup happens only on invocation.
 */
package com.velbelix.sportsnet.player

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class NetworkServiceInject(
    private val thisInject: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> com.velbelix.lib.common.net.NetworkService {
    /**
     * Every call repeats the lookup with the stored qualifier and parameters.
     */
    override fun invoke(): com.velbelix.lib.common.net.NetworkService =
            thisInject.getKoin().get(
                    com.velbelix.lib.common.net.NetworkService::class, qualifier, parameters)
}
