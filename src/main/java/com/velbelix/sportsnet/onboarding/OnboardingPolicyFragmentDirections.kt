/*
 * Provides the action from the policy screen to login as NavDirections without arguments; creation
 * goes only through the companion.
 */
package com.velbelix.sportsnet.onboarding

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.velbelix.sportsnet.R

class OnboardingPolicyFragmentDirections private constructor() {
  companion object {
    fun actionOnboardingPolicyFragmentToLogin(): NavDirections =
        ActionOnlyNavDirections(R.id.action_onboarding_policyFragment_to_login)
  }
}
