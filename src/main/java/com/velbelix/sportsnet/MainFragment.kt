/*
 * Hosts the stream and VOD feed child fragments and the toolbar, and reacts to shared view-model
 * state. When the view is created it builds the toolbar and observes fullscreen and auth state. It
 * then redirects to the exception or onboarding screen if the device is rooted, the app is
 * outdated, or the policy has not been accepted. On each resume it may clear its arguments at the
 * activity's request, then uses the arguments and any deep link to decide between a VOD or live
 * stream, with or without login. CreateToolbarMenuListener reads and changes the same services and
 * view models from the debug menu.
 */
package com.velbelix.sportsnet

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.navigation.get
import com.velbelix.lib.common.preferences
import com.velbelix.lib.common.hasExtraHorizontalScreenSpace
import com.velbelix.lib.common.isRooted
import com.velbelix.lib.common.isScreenExactAspectRatio
import com.velbelix.lib.common.isTablet
import com.velbelix.lib.common.setAsAccessibilityHeading
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.lib.common.nav.getDeepLink
import com.velbelix.lib.common.nav.getNavController
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.analytics.QuantumAnalytics
import com.velbelix.sportsnet.auth.LogoutDialog
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.feedback.FeedbackService
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.other.ExceptionViewType
import com.velbelix.sportsnet.stream.StreamFragment
import com.velbelix.sportsnet.stream.vod.VodFeedFragment
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import com.velbelix.sportsnet.viewmodel.PlayerViewModel
import com.velbelix.sportsnet.viewmodel.StreamViewModel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

/**
 * Container for the stream and VOD feed fragments, navigates to any required screen
 * (exception or onboarding) on creation.
 */
class MainFragment : Fragment() {

    /**
     * Read in onResume to decide whether to start a stream and whether to begin the login flow.
     */
    private val args by navArgs<MainFragmentArgs>()

    /**
     * Injected by Koin and kept internal so the debug menu listener can flip their dev flags and
     * reset feedback state.
     */
    internal val networkService: NetworkService by inject()
    internal val feedbackService: FeedbackService by inject()

    /**
     * Shared at activity scope and built with the activity's network exception handler, so the
     * host must be a MainActivity when this is first accessed.
     */
    internal val authViewModel: AuthViewModel by sharedViewModel {
        val mainActivity = requireActivity() as MainActivity
        parametersOf(mainActivity.networkExceptionHandler)
    }
    /**
     * The parameters apply only when the shared instance is first created: the VOD stream URL,
     * whether concurrency is enforced, and the activity's network exception handler.
     */
    private val streamViewModel: StreamViewModel by sharedViewModel {
        val mainActivity = requireActivity() as MainActivity
        parametersOf(
            MainConfig.vodStreamUrl,
            MainConfig.concurrencyEnforced,
            mainActivity.networkExceptionHandler
        )
    }
    /**
     * Built with whether the activity's resources report a tablet. The debug menu also writes to
     * this view model to request a debug broadcast.
     */
    internal val playerViewModel: PlayerViewModel by sharedViewModel {
        parametersOf(requireActivity().resources.isTablet)
    }

    /**
     * Returns null when no StreamFragment sits in that container; onCreateView relies on this to
     * decide whether to add one.
     */
    private fun getStreamFragment(): StreamFragment? =
        childFragmentManager.findFragmentById(R.id.streamFragmentContainer) as? StreamFragment

    private fun getVodFeedFragment(): VodFeedFragment? =
        childFragmentManager.findFragmentById(R.id.vodFeedFragmentContainer) as? VodFeedFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs once the fragment reaches the resumed state. The feedback dialog is shown through
        // the parent fragment manager, and only when the service says feedback should be
        // requested, with the current auth provider passed in.
        lifecycleScope.launchWhenResumed {
            if (feedbackService.shouldRequestFeedback(requireActivity())) {
                feedbackService.getFeedbackUi(
                    this@MainFragment,
                    requireActivity() as MainActivity,
                    authViewModel.currentProvider
                ).show(
                    parentFragmentManager,
                    "dialog"
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Each child fragment is added only when it is absent, so instances restored after
        // recreation are kept rather than replaced. commitNow applies each transaction immediately
        // instead of queuing it.
        if (getStreamFragment() == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.streamFragmentContainer, StreamFragment())
                .commitNow()
        }

        if (getVodFeedFragment() == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.vodFeedFragmentContainer, VodFeedFragment())
                .commitNow()
        }

        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // createToolbar sets the login content description, so it must run before the auth
        // rendering below, which may replace it with the logout description.
        createToolbar()

        // Listen for fullscreen state change
        playerViewModel.isFullscreenObservable.observe(viewLifecycleOwner) { isFullscreen ->
            renderIsFullscreen(isFullscreen)
        }

        // Listen for login state change
        authViewModel.authState.observe(viewLifecycleOwner) { authState ->
            renderLoginState(authState)
        }

        // Respond immediately to the initial AuthState
        authViewModel.authState.value?.let { authState ->
            renderLoginState(authState)
        }

        // Check for any blocking conditions and instantly push required fragments
        val directions = if (isRooted()) {
            // The checks run in priority order: rooted first, then a version below the minimum,
            // then missing policy acceptance. Only the first match navigates, and a rooted device
            // is also reported to both analytics services.
            QuantumAnalytics.onRootedDevice()
            AdobeAnalytics.reportRootedDevice(AppStateService.appState)
            MainFragmentDirections.actionGlobalException(ExceptionViewType.ROOTED)
        } else if (MainConfig.belowMinimumVersion()) {
            MainFragmentDirections.actionGlobalException(ExceptionViewType.OUTDATED)
        } else if (!requireActivity().preferences
                .getBoolean("com.velbelix.sportsnet.onboarding.KEY_POLICY_ACCEPTED", false)
        ) {
            MainFragmentDirections.actionGlobalOnboarding()
        } else {
            null
        }

        // When none of the conditions apply, directions is null and the fragment stays where it
        // is.
        directions?.let { getNavController().navigate(it) }
    }

    /**
     * This runs on every resume, so the argument checks below are what stop a stream from being
     * started more than once.
     */
    override fun onResume() {
        super.onResume()

        // Clear the arguments once if the activity requested it
        (requireActivity() as? MainActivity)?.let {
            // Clearing empties the bundle, which makes the start-stream check below fail on this
            // resume.
            if (it.clearMainFragmentArgs) {
                arguments?.clear()
                it.clearMainFragmentArgs = false
            }
        }

        // Check additional conditions to see if we should be watching something
        val deepLink = getDeepLink()
        // True only when a deep link exists and the graph's main fragment destination declares a
        // matching deep link; with no deep link the result is false.
        val isInCorrectWorkflow = deepLink?.let { uri ->
            getNavController().let {
                it.graph[R.id.mainFragment].hasDeepLink(uri)
            }
        } ?: false

        // Watch something immediately and clear arguments afterwards
        if (arguments?.isEmpty == false && (args.startStream || isInCorrectWorkflow)) {
            // No-op observer so the stream state stays observed
            streamViewModel.getStreamState().observe(viewLifecycleOwner, StreamStateObserver)

            // Check the arguments and the deep link to see if we should be watching live or VOD
            val extractedId = arguments?.getString("vodId")
                ?: when (deepLink?.host) {
                    "watch" -> deepLink.lastPathSegment
                    else -> {
                        // For any host other than watch, a path containing /watch/video/ yields
                        // its last segment; otherwise there is no ID and a live stream starts.
                        // Example: host watch with path /abc gives abc, while another host with
                        // path /x/watch/video/123 gives 123.
                        deepLink?.path?.let {
                            if (it.contains("/watch/video/")) deepLink.lastPathSegment else null
                        }
                    }
                }

            // A vodId argument takes precedence over an ID from the deep link. With an ID, a VOD
            // stream starts along with login. Without one, a live stream starts, and login is
            // included only when the arguments ask for it or the deep link matched.
            extractedId?.let {
                streamViewModel.startVodStreamAndLogin(it)
            } ?: run {
                if (args.autoStartLoginFlow || isInCorrectWorkflow) {
                    streamViewModel.startLiveStreamAndLogin()
                } else {
                    streamViewModel.startLiveStream()
                }
            }
            // Cleared after starting, so later resumes see empty arguments and do not start the
            // stream again.
            arguments?.clear()
        }

        // Page views are reported on every resume, whether or not a stream started.
        AdobeAnalytics.reportPageView(AppStateService.appState, "home")

        QuantumAnalytics.PageView.pageViewLandingPage()
    }

    /**
     * [AuthState] changed, update the Toolbar icon and show the MVPD selection fragment if
     * current has mvpd list.
     */
    private fun renderLoginState(authState: AuthState) {
        Timber.d("AuthState: $authState")
        updateLoggedInToolbarIcon(authState.isLoggedIn())
        // The login screen opens only for a pending state whose provider list is present and
        // non-empty; a null or empty list only updates the toolbar icon.
        if (authState is AuthState.Pending) {
            authState.mvpdList?.let { mvpdList ->
                if (mvpdList.isNotEmpty()) {
                    getNavController().navigate(
                        MainFragmentDirections
                            .actionGlobalLogin(mvpdList.toTypedArray())
                    )
                }
            }
        }
    }

    /**
     * Fullscreen state changed: hide or show the Toolbar and the VOD feed container and
     * resize the stream container.
     */
    private fun renderIsFullscreen(isFullscreen: Boolean) {
        Timber.d("renderIsFullscreen: $isFullscreen")
        when (isFullscreen) {
            true -> {
                requireView().findViewById<Toolbar>(R.id.toolbar).apply {
                    isVisible = false
                }

                requireView().findViewById<FrameLayout>(R.id.vodFeedFragmentContainer).apply {
                    isVisible = false
                }

                // Entering fullscreen - expand horizontally when the screen has extra horizontal
                // space or exactly matches the aspect ratio
                val expandHorizontally =
                    requireActivity().hasExtraHorizontalScreenSpace()
                            || requireActivity().isScreenExactAspectRatio()

                // In ConstraintLayout a size of 0 means match constraints. With extra horizontal
                // space or an exact aspect ratio, the height follows the constraints and the width
                // wraps the content within them. Otherwise the reverse applies: the width follows
                // the constraints and the height wraps the content.
                when (expandHorizontally) {
                    true -> requireView().findViewById<FrameLayout>(R.id.streamFragmentContainer)
                        .apply {
                            updateLayoutParams<ConstraintLayout.LayoutParams> {
                                width = ViewGroup.LayoutParams.WRAP_CONTENT
                                height = 0
                                constrainedWidth = true
                                constrainedHeight = false
                            }
                        }
                    false -> requireView().findViewById<FrameLayout>(R.id.streamFragmentContainer)
                        .apply {
                            updateLayoutParams<ConstraintLayout.LayoutParams> {
                                width = 0
                                height = ViewGroup.LayoutParams.WRAP_CONTENT
                                constrainedWidth = false
                                constrainedHeight = true
                            }
                        }
                }
            }
            // Exiting fullscreen
            false -> {
                // Exiting restores both hidden views and gives the stream container full width and
                // a content-wrapped, constrained height.
                requireView().findViewById<Toolbar>(R.id.toolbar).apply {
                    isVisible = true
                }
                requireView().findViewById<FrameLayout>(R.id.vodFeedFragmentContainer).apply {
                    isVisible = true
                }
                requireView().findViewById<FrameLayout>(R.id.streamFragmentContainer).apply {
                    updateLayoutParams<ConstraintLayout.LayoutParams> {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        constrainedWidth = false
                        constrainedHeight = true
                    }
                }
            }
        }
    }

    /**
     * Update the toolbar icon to indicate whether or not the user is logged in
     */
    private fun updateLoggedInToolbarIcon(isLoggedIn: Boolean) {
        // The icon and its accessibility description switch together, so screen readers announce
        // logout when the user is logged in and login otherwise.
        if (isLoggedIn) {
            requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(
                R.drawable.toolbar_user_check
            )

            requireView().findViewById<Toolbar>(R.id.toolbar).navigationContentDescription = resources.getString(R.string.acc_toolbar_logout)
        } else {
            requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.toolbar_user)

            requireView().findViewById<Toolbar>(R.id.toolbar).navigationContentDescription = resources.getString(R.string.acc_toolbar_login)
        }
    }

    private fun createToolbar() {
        // Set this icon as the heading for a11y devices
        val logoImageView = requireView().findViewById(R.id.logoImage) as ImageView
        logoImageView.setAsAccessibilityHeading()

        // The menu is inflated here so that the dev group already exists when its visibility is
        // set below.
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.toolbar_main)
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationContentDescription =
            resources.getString(R.string.acc_toolbar_login)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {

            // The auth state is read at tap time: a logged-in user gets the logout dialog, and any
            // other state starts login.
            viewLifecycleOwner.lifecycleScope.launch {
                when (authViewModel.authState.value!!) {
                    is AuthState.LoggedIn -> {
                        LogoutDialog.show(parentFragmentManager)
                    }
                    else -> {
                        authViewModel.login()
                    }
                }
            }
        }
        // Outside debug builds this listener stays in place: settings navigates, and every other
        // item goes to the Fragment's default onOptionsItemSelected.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener Toolbar@{
                when (it.itemId) {
                    R.id.settings_menu -> {
                        val action = MainFragmentDirections.actionMainFragmentToSettingsFragment()
                        getNavController().navigate(action)
                        return@Toolbar true
                    }

                    else -> {
                        return@Toolbar super.onOptionsItemSelected(it)
                    }
                }
            }

        // Debug builds show the developer items, handled with the settings item by the dev listener
        if (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // A toolbar keeps a single menu-item listener, so setting the dev listener replaces
            // the one installed above.
            requireView().findViewById<Toolbar>(R.id.toolbar).menu.setGroupVisible(R.id.dev_menu, true)
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .setOnMenuItemClickListener(CreateToolbarMenuListener(this, requireActivity() as MainActivity))
        }
    }
}
