package com.velbelix.lib.common.nav

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigator
import com.velbelix.lib.common.Bundle

/**
 * The navigation router for the navigation host fragment layout that uses this.
 * This provides access to [NavRouter.Extras] to pass extras so that they are
 * put into the destination arguments under [KEY_NAV_EXTRAS].
 */
@Navigator.Name("fragment")
class NavRouter(
    context: Context,
    manager: FragmentManager,
    containerId: Int
) : FragmentNavigator(context, manager, containerId) {

    /**
     * toBundle holds the bundle a destination reads back under KEY_NAV_EXTRAS, as getDeepLink
     * does.
     */
    data class Extras(val toBundle: Bundle) : Navigator.Extras

    companion object {
        /**
         * The navigation extras data key.
         */
        const val KEY_NAV_EXTRAS = "spectrum-lib:common:navExtras"
    }

    /**
     * Gives null when no NavRouter.Extras was passed.
     */
    fun Extras?.getToBundleOrNull(): Bundle? {
        return this?.toBundle
    }

    override fun navigate(
        destination: Destination,
        args: Bundle?,
        navOptions: NavOptions?,
        navigatorExtras: Navigator.Extras?
    ): NavDestination? {
        // Extras of any other type are not NavRouter.Extras, so this stays null for them.
        val extras = navigatorExtras.takeIf { it is Extras }?.let { it as Extras }
        extras?.let {
            args?.putBundle(KEY_NAV_EXTRAS, it.toBundle)
                ?: bundleOf(KEY_NAV_EXTRAS to it.toBundle)
        }
        // When no NavRouter.Extras was given, the original navigator extras still reach
        // FragmentNavigator unchanged.
        return super.navigate(
            destination,
            Bundle(args, extras.getToBundleOrNull()),
            navOptions,
            extras ?: navigatorExtras
        )
    }
}
