/*
 * Builds the navigation action from onboarding login to the login graph, carrying the provider
 * array in a Bundle; the private constructor and private data class leave the companion factory as
 * the only way to create it.
 */
package com.velbelix.sportsnet.onboarding

import android.os.Bundle
import androidx.navigation.NavDirections
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.ProviderJson

class OnboardingLoginFragmentDirections private constructor() {
  private data class ActionOnboardingLoginFragmentToLoginNavGraph(
    val providers: Array<ProviderJson>
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_onboardingLoginFragment_to_loginNavGraph

    override fun getArguments(): Bundle {
      val result = Bundle()
      // ProviderJson must be Parcelable, and the destination has to read the array under this same
      // "providers" key.
      result.putParcelableArray("providers", this.providers)
      return result
    }
  }

  companion object {
    fun actionOnboardingLoginFragmentToLoginNavGraph(providers: Array<ProviderJson>): NavDirections
        = ActionOnboardingLoginFragmentToLoginNavGraph(providers)
  }
}
