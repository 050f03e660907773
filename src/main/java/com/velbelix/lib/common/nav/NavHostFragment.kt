/*
 * Hosts navigation through a NavRouter, so destinations opened with NavRouter.Extras receive those
 * extras in their arguments.
 */
package com.velbelix.lib.common.nav

import androidx.navigation.NavController

/**
 * A Navigation Host fragment that has ability to access [NavRouter].
 */
class NavHostFragment : androidx.navigation.fragment.NavHostFragment() {

    private val navigationRouter: NavRouter by lazy {
        NavRouter(requireContext(), childFragmentManager, id)
    }

    override fun onCreateNavController(navController: NavController) {
        super.onCreateNavController(navController)

        val navigatorProvider = navController.navigatorProvider
        // Added after super, so it replaces the default navigator that super registered under the
        // same name.
        navigatorProvider.addNavigator("fragment", navigationRouter)
    }
}
