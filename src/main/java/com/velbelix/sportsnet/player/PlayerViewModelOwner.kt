/*
 * Builds a Koin view-model owner from the fragment's host activity, so view models land in the
 * activity's store; invoking before attachment makes requireActivity throw.
 */
package com.velbelix.sportsnet.player

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import org.koin.androidx.viewmodel.ViewModelOwner

class PlayerViewModelOwner(private val fragment: Fragment) : () -> ViewModelOwner {
    override fun invoke(): ViewModelOwner = ViewModelOwner.from(
            fragment.requireActivity() as ViewModelStoreOwner,
            fragment.requireActivity() as SavedStateRegistryOwner)
}
