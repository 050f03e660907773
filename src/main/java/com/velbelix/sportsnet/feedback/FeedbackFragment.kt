/*
 * Shows a feedback web form in a WebView, loaded from the URI passed in the navigation arguments,
 * and switches the screen between a loading spinner, the page and an error message. The
 * WebViewClient callbacks drive the switching. onPageStarted clears the error flag and shows only
 * the spinner, onReceivedError sets the flag, and onPageFinished shows either the error texts or
 * the page. When a loaded URL contains "submit.jotform", didCompleteForm is set and a finish
 * report is sent with false; otherwise onDetach sends the same report with true. The page
 * callbacks touch views only while the fragment's view exists, and they post their work into the
 * view lifecycle's coroutine scope.
 */
package com.velbelix.sportsnet.feedback

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.nav.getNavController
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.analytics.QuantumAnalytics
import com.velbelix.sportsnet.other.AppStateService
import kotlinx.coroutines.launch
import timber.log.Timber

class FeedbackFragment : Fragment() {

    /**
     * Resolved lazily from the fragment's arguments through FeedbackFragmentArgs.fromBundle, so a
     * missing or null feedbackUri throws on first access.
     */
    private val args: FeedbackFragmentArgs by navArgs()

    /**
     * Becomes true once a submit page has loaded, and onDetach reads it to decide whether to send
     * its own report.
     */
    var didCompleteForm = false
    /**
     * Set by onReceivedError, cleared in onPageStarted and read in onPageFinished, so it reflects
     * errors seen during the current load only.
     */
    var didReceiveError = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset on every view creation, so a recreated view starts out as not completed.
        didCompleteForm = false

        // Reloading runs onPageStarted again, which clears the error flag and brings the spinner
        // back.
        requireView().findViewById<ImageView>(R.id.feedbackRefresh).setOnClickListener {
            requireView().findViewById<WebView>(R.id.feedbackWebView).reload()
        }

        // Set up back navigation
        requireView().findViewById<Toolbar>(R.id.feedbackToolbar).setNavigationOnClickListener {
            getNavController().popBackStack()
        }

        QuantumAnalytics.PageView.pageViewFeedback()

        val webView = requireView().findViewById<WebView>(R.id.feedbackWebView)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Callbacks can arrive after the view is destroyed, and viewLifecycleOwner throws
                // when there is no view, so they are skipped then.
                this@FeedbackFragment.view?.let {
                    // lifecycleScope runs on the main dispatcher and is cancelled when the view
                    // lifecycle ends, so these updates never outlive the view.
                    viewLifecycleOwner.lifecycleScope.launch {
                        didReceiveError = false
                        requireView().findViewById<WebView>(R.id.feedbackWebView).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.feedbackErrorTitle).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.feedbackErrorSubtitle).visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.feedbackLoading).visibility = View.VISIBLE
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                this@FeedbackFragment.view?.let {
                    viewLifecycleOwner.lifecycleScope.launch {
                        // Example: a load whose request fails goes through start (flag false),
                        // then error (flag true), then finish, which shows the error texts instead
                        // of the page.
                        if (didReceiveError) {
                            requireView().findViewById<WebView>(R.id.feedbackWebView).visibility = View.GONE
                            requireView().findViewById<ProgressBar>(R.id.feedbackLoading).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.feedbackErrorTitle).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.feedbackErrorSubtitle).visibility = View.VISIBLE
                        }
                        else {
                            Timber.d("Loaded url: $url")

                            requireView().findViewById<TextView>(R.id.feedbackErrorTitle).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.feedbackErrorSubtitle).visibility =
                                View.GONE

                            requireView().findViewById<ProgressBar>(R.id.feedbackLoading).visibility =
                                View.GONE
                            requireView().findViewById<WebView>(R.id.feedbackWebView).visibility =
                                View.VISIBLE

                            // Reaching the form's submit page means the user completed it
                            url?.let {
                                // The match ignores case, so a URL containing "Submit.JotForm"
                                // also counts as completion.
                                if (it.contains("submit.jotform", true)) {
                                    didCompleteForm = true
                                    // Sent with false here, while onDetach sends the same report
                                    // with true when no submit page was reached.
                                    AdobeAnalytics.Feedback.reportFeedbackNegativeFinish(
                                        AppStateService.appState as AppState,
                                        false
                                    )
                                }
                            }
                        }
                    }
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only records the failure, and onPageFinished decides what is shown.
                didReceiveError = true
            }
        }
        // Scripts on the loaded page run only with this enabled, which is why the lint warning is
        // suppressed on this method.
        webView.settings.javaScriptEnabled = true

        // Starts the first load, which triggers the callbacks above in order: onPageStarted, then
        // any onReceivedError, then onPageFinished.
        webView.loadUrl(args.feedbackUri.toString())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.settings_feedback, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // If no submit page was reached while the fragment was attached, the finish report goes
        // out with true.
        if (!didCompleteForm) {
            AdobeAnalytics.Feedback.reportFeedbackNegativeFinish(
                AppStateService.appState as AppState,
                true
            )
        }
    }

}
