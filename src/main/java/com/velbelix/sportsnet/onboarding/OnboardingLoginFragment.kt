/*
 * Shows the onboarding login screen, where the user can start login or skip, and reports the page
 * view and each click to analytics. It shares an AuthViewModel with the host activity, created
 * with that activity's network exception handler. Tapping login asks the view model to log in. The
 * fragment then follows authState: while pending it opens the login graph with the provider list,
 * and once logged in it leaves onboarding.
 */
package com.velbelix.sportsnet.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.nav.getNavController
import com.velbelix.lib.common.setAsAccessibilityHeading
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

class OnboardingLoginFragment : Fragment() {
    /**
     * The parameters lambda calls requireActivity(), so the view model must not be read before the
     * fragment is attached, and the host must be MainActivity or the cast fails.
     */
    private val authViewModel: AuthViewModel by sharedViewModel { parametersOf((requireActivity() as MainActivity).networkExceptionHandler) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.onboarding_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val loginTitleText = requireView().findViewById<TextView>(R.id.loginTitleText)
        loginTitleText.setAsAccessibilityHeading()

        requireView().findViewById<TextView>(R.id.loginButton).setOnClickListener {
            authViewModel.login()
            // The analytics flag is false for a login click and true for a skip.
            AdobeAnalytics.Onboarding.reportClickLogin(AppStateService.appState as AppState, false)
        }

        requireView().findViewById<TextView>(R.id.loginSkipButton).setOnClickListener {
            // Popping inclusively removes the whole onboarding graph from the back stack.
            getNavController().popBackStack(R.id.onboardingNavGraph, true)
            AdobeAnalytics.Onboarding.reportClickLogin(AppStateService.appState as AppState, true)
        }

        // Binding to viewLifecycleOwner removes the observer with the view, so a recreated view
        // does not stack duplicate observers.
        authViewModel.authState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is AuthState.Pending -> {
                    val providers = it.mvpdList?.toTypedArray()
                    // A Pending state without a provider list causes no navigation.
                    if (providers != null) {
                        val action =
                            OnboardingLoginFragmentDirections.actionOnboardingLoginFragmentToLoginNavGraph(
                                providers
                            )
                        getNavController().navigate(action)
                    }
                }
                is AuthState.LoggedIn -> {
                    getNavController().popBackStack(R.id.onboardingNavGraph, true)
                }
                else -> Unit
            }
        })

        AdobeAnalytics.reportPageView(AppStateService.appState as AppState, "onboarding: log in")
    }
}
