/*
 * Shows a full-screen error page for the ExceptionViewType passed in the navigation arguments and
 * lets the user retry until the condition clears. Creation reports the exception to analytics and
 * adjusts the feedback score, then view creation fills the title, description and buttons from the
 * type's ExceptionViewData. A tap on the positive button, or any start after the first, runs one
 * check at a time through onClickTryAgain, which disables the button while
 * onCheckExceptionResolved runs. A successful check pops the whole exception navigation graph;
 * otherwise the page stays and the button is enabled again.
 */
package com.velbelix.sportsnet.other

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.velbelix.lib.common.isNotNullAndIsActive
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.data.FeedbackMetricApp
import com.velbelix.sportsnet.feedback.FeedbackService
import com.velbelix.sportsnet.mainActivity
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber
import kotlin.LazyThreadSafetyMode.NONE

class ExceptionFragment : Fragment() {
    private val args : ExceptionFragmentArgs by navArgs()
    val exceptionType : ExceptionViewType by lazy {
        args.exceptionViewType
    }
    private val networkService : NetworkService by inject()
    private val feedbackService : FeedbackService by inject()

    private val authViewModel : AuthViewModel by lazy(NONE) {
        getViewModel<AuthViewModel>(owner = {
            ViewModelOwner.from(requireActivity(), requireActivity())
        }, parameters = {
            parametersOf((requireActivity() as MainActivity).networkExceptionHandler)
        })
    }

    /**
     * Holds the running retry check; while it is active, further retries are ignored, so only one
     * check runs at a time.
     */
    private var tryAgainJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, false) {
            requireActivity().finish()
        }
        // Launched in the activity's lifecycle scope rather than the fragment's, so the score
        // update is not cancelled if this fragment is destroyed first.
        mainActivity.lifecycleScope.launch {
            feedbackService.adjustScore(requireActivity(), FeedbackMetricApp.EXCEPTION_PROMPTED)
        }

        when {
            // Only network exception types and OUTDATED are reported; any other type sends no
            // analytics event.
            exceptionType.isNetworkException -> AdobeAnalytics.reportNetworkException(AppStateService.appState, args.exceptionViewType)
            exceptionType == ExceptionViewType.OUTDATED  -> AdobeAnalytics.reportExceptionOutdated(AppStateService.appState, args.exceptionViewType)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?  = inflater.inflate(
        R.layout.exception_fullscreen,
        container,
        false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.exceptionNeutralButton).visibility = View.GONE
        renderExceptionType(args.exceptionViewType)

        requireView().findViewById<TextView>(R.id.exceptionPositiveButton).setOnClickListener{
            onClickTryAgain(args.exceptionViewType)
        }
    }

    /**
     * Lets onStart skip the check on the start that follows creation, since the page has only just
     * been shown.
     */
    private var isFirstStart: Boolean = true

    // On every start after the first one, check again whether the exception is resolved
    override fun onStart() {
        super.onStart()
        when {
            // Later starts, such as when the user comes back to the app, check the condition again
            // automatically.
            isFirstStart -> isFirstStart = false
            else ->{
                when(exceptionType){
                    else -> onClickTryAgain(exceptionType)
                }
            }
        }
    }

    private fun onClickTryAgain(exceptionViewType: ExceptionViewType){
        when {
            tryAgainJob.isNotNullAndIsActive() -> return
        }
        // Disabled before launching; it is enabled again either after the check finishes or by
        // exceptionHandler if the check throws.
        requireView().findViewById<TextView>(R.id.exceptionPositiveButton).isEnabled = false

        // Runs in the view lifecycle scope, so the check is cancelled when the view is destroyed.
        tryAgainJob = viewLifecycleOwner.lifecycleScope.launch(exceptionHandler) {
            onCheckExceptionResolved(exceptionViewType)
            requireView().findViewById<TextView>(R.id.exceptionPositiveButton).isEnabled = true
        }
    }

    /**
     * Logs a failed check and enables the button again so the user can retry.
     */
    private val exceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
        requireView().findViewById<TextView>(R.id.exceptionPositiveButton).isEnabled = true
        Timber.e(throwable)
    }

    internal suspend fun onCheckExceptionResolved(exceptionViewType: ExceptionViewType) {
        val context = requireContext()
        // Example: for NETWORK_VPN while a VPN is still connected, isConnectedToVpn is true, so
        // resolved is false and the page stays.
        val resolved: Boolean = when (exceptionViewType) {
            ExceptionViewType.NETWORK_DISCONNECTED -> networkService.isNetworkAvailable
            ExceptionViewType.NETWORK_VPN -> networkService.isConnectedToVpn.not()
            ExceptionViewType.NETWORK_PROXY -> networkService.isConnectedToProxy.not()
            // OUTDATED never resolves here: it sends the user to the store listing and returns
            // false, leaving the page in place.
            ExceptionViewType.OUTDATED -> {
                context.openAppInPlayStore()
                false
            }
            else -> false
        }

        when {
            resolved -> {
                Timber.v("Exception resolved")
                // The inclusive pop removes the exception graph itself along with every
                // destination above it, returning to the screen below it.
                findNavController().popBackStack(
                    R.id.exceptionNavGraph, true
                )
            }
            else -> Timber.v("Exception not resolved")
        }
    }

    private fun renderExceptionType(exceptionViewType: ExceptionViewType) {
        val data = exceptionViewType.asExceptionView(requireContext())
        when (exceptionViewType) {
            ExceptionViewType.OUTDATED -> renderOutdatedView(data)
            else -> {
                requireView().findViewById<TextView>(R.id.exceptionTitle).setText(data.title)
                requireView().findViewById<TextView>(R.id.exceptionDescription).setText(data.description)

                when {
                    // A type without a positive label hides that button instead of showing an
                    // empty one.
                    data.positiveButton != null ->  requireView().findViewById<TextView>(R.id.exceptionPositiveButton).setText(data.positiveButton)
                    else -> requireView().findViewById<TextView>(R.id.exceptionPositiveButton).visibility = View.GONE
                }
                when {
                    data.neutralButton != null -> requireView().findViewById<TextView>(R.id.exceptionNeutralButton).setText(data.neutralButton)
                    else -> requireView().findViewById<TextView>(R.id.exceptionNeutralButton).visibility = View.GONE
                }
            }
        }
    }

    private fun renderOutdatedView(exceptionView: ExceptionViewData) {
        requireView().findViewById<TextView>(R.id.exceptionTitle).setText(exceptionView.title)
        // The description comes from MainConfig.upgradeMessage rather than the type's data, and
        // the positive button is forced visible.
        requireView().findViewById<TextView>(R.id.exceptionDescription).text = MainConfig.upgradeMessage
        requireView().findViewById<TextView>(R.id.exceptionPositiveButton).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.exceptionPositiveButton).setText(exceptionView.positiveButton)
        requireView().findViewById<TextView>(R.id.exceptionNeutralButton).visibility = View.GONE
    }
}
