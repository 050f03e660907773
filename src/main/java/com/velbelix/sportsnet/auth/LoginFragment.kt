/*
 * Shows the sign-in provider list passed in by navigation arguments and lets the user pick one,
 * using an AuthViewModel shared across the activity. A tap sends the provider to the view model
 * and reports it to analytics. The fragment then watches authState and pops itself off the back
 * stack as soon as the state is anything other than Pending. If the view is torn down while the
 * login is still Pending, the login is cancelled.
 */
package com.velbelix.sportsnet.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import com.velbelix.lib.common.nav.navController
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.lib.common.setAsAccessibilityHeading
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import kotlinx.android.synthetic.main.login_main.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

class LoginFragment : Fragment() {
    private val networkService: NetworkService by inject()
    /**
     * Scoped to the activity rather than this fragment, so the same instance and its auth state
     * outlive this screen and are shared with LogoutDialog. The activity's networkExceptionHandler
     * is passed in as a creation parameter, which requires the host to be MainActivity.
     */
    private val authViewModel: AuthViewModel by sharedViewModel(
            owner = { ViewModelOwner.from(requireActivity(), requireActivity()) },
            parameters = { parametersOf((requireActivity() as MainActivity).networkExceptionHandler) }
    )
    private val args: LoginFragmentArgs by navArgs()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.login_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clear the last event.
        authViewModel.consumeProviderList()

        // LiveData hands the current value to a new observer, so a state that is already
        // non-Pending when the view is created closes the screen at once.
        authViewModel.authState.observe(viewLifecycleOwner, Observer { state ->
            Timber.d("AuthState: $state")
            if (state !is AuthState.Pending) {
                // Success or failure.  Leave screen.
                navController.popBackStack()
            }
        })

        // Each tap only starts the selection in the view model. Leaving the screen waits for
        // authState to move out of Pending.
        view.providers_list.adapter = ProviderRecyclerViewAdapter(
                args.providers.toList(),
                networkService.httpClient
        ) { providerClicked ->
            authViewModel.selectProvider(providerClicked)
            AdobeAnalytics.Auth.reportLoginSelectProvider(
                    AppStateService.appState, providerClicked
            )
        }
        view.back_button.setOnClickListener {
            navController.popBackStack()
        }

        requireView().login_title_text.apply {
            setAsAccessibilityHeading()
        }

        AdobeAnalytics.reportPageView(AppStateService.appState, "mvpd picker")
    }

    /**
     * This runs before super, while the shared view model still holds the Pending state. Back, a
     * pop after success or failure, and any other teardown all pass through here.
     */
    override fun onDestroyView() {
        // A login still pending when the screen goes away is cancelled.
        if (authViewModel.authState.value is AuthState.Pending) {
            authViewModel.cancelLogin()
        }
        super.onDestroyView()
    }
}
