/*
 * Looks up the mirroring service in the Koin container reached through an Android component, as a
 * no-argument function that defers the lookup until it is called.
 */
package com.velbelix.sportsnet.player

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MirroringServiceInject(
    private val thisInject: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> com.velbelix.sportsnet.other.MirroringService {
    /**
     * The lookup runs again on every call, with the same stored qualifier and parameters.
     */
    override fun invoke(): com.velbelix.sportsnet.other.MirroringService =
            thisInject.getKoin().get(
                    com.velbelix.sportsnet.other.MirroringService::class, qualifier, parameters)
}
