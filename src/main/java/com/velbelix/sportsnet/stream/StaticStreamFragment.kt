/*
 * Shows a placeholder in place of the stream player that switches between a loading spinner and a
 * set of controls: a login prompt or a play button. Two view models shared with the host activity
 * drive it: auth state picks which controls appear, and stream state picks between those controls
 * and the spinner. The fields isLoggedIn and controlsVisible carry state between the two
 * observers, so an auth change only redraws the view while the spinner is hidden. Both buttons
 * make the same startLiveStreamAndLogin call.
 */
package com.velbelix.sportsnet.stream

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.StreamState
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import com.velbelix.sportsnet.viewmodel.StreamViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

class StaticStreamFragment : Fragment() {
    private var isLoggedIn = false
    /**
     * Scoped to the activity, so other fragments of the same activity get this instance; the cast
     * means the host must be a MainActivity or resolving it throws.
     */
    private val authViewModel: AuthViewModel by sharedViewModel { parametersOf((requireActivity() as MainActivity).networkExceptionHandler) }
    private val streamViewModel: StreamViewModel by sharedViewModel {
        parametersOf(
            MainConfig.vodStreamUrl,
            MainConfig.concurrencyEnforced,
            (requireActivity() as MainActivity).networkExceptionHandler
        )
    }
    /**
     * Starts true so that the first auth state applied in onViewCreated draws the controls
     * straight away.
     */
    private var controlsVisible = true


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.player_static, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.streamLoginButton).setOnClickListener {
            streamViewModel.startLiveStreamAndLogin()
        }

        requireView().findViewById<ImageView>(R.id.streamPlayButton).setOnClickListener {
            streamViewModel.startLiveStreamAndLogin()
        }

        // Wait for live state changes from the ViewModel
        authViewModel.authState.observe(viewLifecycleOwner) { loginState ->
            renderLoginState(loginState)
        }
        authViewModel.authState.value?.let { renderLoginState(it) } // Manually apply the current state upon view creation

        streamViewModel.getStreamState().observe(viewLifecycleOwner) { streamState ->
            renderStreamState(streamState)
        }
        streamViewModel.getStreamState().value?.let { renderStreamState(it) } // Manually apply the current state upon view creation
    }

    private fun renderLoginState(authState: AuthState) {
        isLoggedIn = authState.isLoggedIn()
        // While the spinner is up, only the flag changes; the matching controls appear once a
        // Stopped state calls showControls.
        if (controlsVisible) showControls()
    }

    private fun renderStreamState(streamState: StreamState) {
        if (streamState is StreamState.Stopped) {
            showControls()
        }
        else if (!streamState.isSoftStart) {
            showLoading()
        }
    }

    private fun showLoading() {
        // Cleared here so that a later login change does not bring the controls back over the
        // spinner.
        controlsVisible = false
        requireView().findViewById<ProgressBar>(R.id.streamLoadingCircle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.streamLoginButton).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.streamLoginText).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.streamPlayButton).visibility = View.GONE
    }

    private fun showControls() {
        controlsVisible = true
        requireView().findViewById<ProgressBar>(R.id.streamLoadingCircle).visibility = View.GONE
        // A logged-in user sees only the play button; otherwise the login text and button show and
        // play is hidden.
        if (isLoggedIn) {
            requireView().findViewById<TextView>(R.id.streamLoginButton).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.streamLoginText).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.streamPlayButton).visibility = View.VISIBLE
        }
        else {
            requireView().findViewById<TextView>(R.id.streamLoginButton).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.streamLoginText).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.streamPlayButton).visibility = View.GONE
        }
    }
}
