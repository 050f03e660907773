/*
 * Exposes the app's global navigation actions from this fragment's scope, and each one passes its
 * arguments straight to MainNavGraphDirections. The private constructor leaves the companion
 * functions as the only entry points.
 */
package com.velbelix.sportsnet.feedback

import android.net.Uri
import androidx.navigation.NavDirections
import com.velbelix.sportsnet.MainNavGraphDirections
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.other.ExceptionViewType

class FeedbackFragmentDirections private constructor() {
  companion object {
    fun actionGlobalOnboarding(): NavDirections = MainNavGraphDirections.actionGlobalOnboarding()

    /**
     * forwardToMain is false when the caller leaves it out.
     */
    fun actionGlobalLogin(
      providers: Array<ProviderJson>,
      forwardToMain: Boolean = false
    ): NavDirections = MainNavGraphDirections.actionGlobalLogin(providers, forwardToMain)

    fun actionGlobalException(exceptionViewType: ExceptionViewType): NavDirections =
        MainNavGraphDirections.actionGlobalException(exceptionViewType)

    /**
     * Passes feedbackUri through unchanged.
     */
    fun actionGlobalFeedback(feedbackUri: Uri): NavDirections =
        MainNavGraphDirections.actionGlobalFeedback(feedbackUri)
  }
}
