/*
 * Resolves the feedback service from the Koin container of an Android component, wrapped as a
 * no-argument function so the lookup runs only when invoked.
 */
package com.velbelix.sportsnet.player

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class FeedbackServiceInject(
    private val thisInject: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> com.velbelix.sportsnet.feedback.FeedbackService {
    /**
     * Each call repeats the lookup with the stored qualifier and parameters.
     */
    override fun invoke(): com.velbelix.sportsnet.feedback.FeedbackService =
            thisInject.getKoin().get(
                    com.velbelix.sportsnet.feedback.FeedbackService::class, qualifier, parameters)
}
