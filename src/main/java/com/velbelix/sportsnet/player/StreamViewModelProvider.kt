/*
 * Fetches the stream view model through Koin, with the supplied owner choosing which
 * ViewModelStore keeps it, so calls that share an owner and qualifier get the stored instance.
 */
package com.velbelix.sportsnet.player

import android.os.Bundle
import androidx.fragment.app.Fragment
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class StreamViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val state: (() -> Bundle)?,
    private val owner: () -> ViewModelOwner,
    private val parameters: (() -> ParametersHolder)?
) : () -> com.velbelix.sportsnet.viewmodel.StreamViewModel {
    /**
     * The state and parameters lambdas are forwarded as given, without being called here.
     */
    override fun invoke(): com.velbelix.sportsnet.viewmodel.StreamViewModel =
            fragment.getViewModel(qualifier, state, owner, com.velbelix.sportsnet.viewmodel.StreamViewModel::class, parameters)
}
