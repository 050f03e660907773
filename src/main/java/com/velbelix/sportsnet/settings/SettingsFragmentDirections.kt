/*
 * Builds navigation targets for leaving the settings screen: one action goes to the schedule
 * screen by its id, and the feedback and login actions pass their arguments to the settings
 * graph's global actions.
 */
package com.velbelix.sportsnet.settings

import android.net.Uri

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.SettingsNavGraphDirections
import com.velbelix.sportsnet.data.ProviderJson

class SettingsFragmentDirections private constructor() {
  companion object {
    fun actionSettingsFragmentToScheduleFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_settings_fragment_to_schedule_fragment)

    fun actionGlobalFeedback(
      feedbackUri: Uri
    ): NavDirections = SettingsNavGraphDirections.actionGlobalFeedback(feedbackUri)

    /**
     * By default forwardToMain is false, so callers may pass only the providers.
     */
    fun actionGlobalLogin(
      providers: Array<ProviderJson>,
      forwardToMain: Boolean = false
    ): NavDirections = SettingsNavGraphDirections.actionGlobalLogin(providers, forwardToMain)
  }
}
