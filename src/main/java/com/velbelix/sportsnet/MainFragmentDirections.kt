/*
 * Provides factory functions for the navigation actions available from the main screen. The
 * schedule and settings actions carry no arguments and wrap only an R.id action id. The four
 * global actions delegate to MainNavGraphDirections, so their action ids, argument keys and
 * packing come from that class.
 */
package com.velbelix.sportsnet

import android.net.Uri
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.other.ExceptionViewType

class MainFragmentDirections private constructor() {
    companion object {
        fun actionMainFragmentToScheduleFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_main_fragment_to_schedule_fragment)

        fun actionMainFragmentToSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_main_fragment_to_settings_fragment)

        fun actionGlobalOnboarding(): NavDirections =
            MainNavGraphDirections.actionGlobalOnboarding()

        /**
         * forwardToMain defaults to false here and in MainNavGraphDirections.actionGlobalLogin, so
         * callers that omit it get the same result through either entry point.
         */
        fun actionGlobalLogin(
            providers: Array<ProviderJson>,
            forwardToMain: Boolean = false
        ): NavDirections = MainNavGraphDirections.actionGlobalLogin(providers, forwardToMain)

        fun actionGlobalException(exceptionViewType: ExceptionViewType): NavDirections =
            MainNavGraphDirections.actionGlobalException(exceptionViewType)

        fun actionGlobalFeedback(feedbackUri: Uri): NavDirections =
            MainNavGraphDirections.actionGlobalFeedback(feedbackUri)

    }
}
