/*
 * Shows the onboarding policy summary with terms-of-use and privacy-policy links, and sends the
 * user to login once they accept. In onViewCreated, the URLs from MainConfig go into the summary
 * string through addPolicyLinks, and the result is parsed as HTML. Each parsed URLSpan is then
 * swapped for a UrlCustomSpan, which opens the link, fires an analytics callback and draws without
 * underline. The two URL fields must be set before addPolicyLinks runs, because it reads them.
 */
package com.velbelix.sportsnet.onboarding

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.velbelix.lib.common.getUrlSpans
import com.velbelix.lib.common.replace
import com.velbelix.lib.common.setAsAccessibilityHeading
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.other.AppStateService

class OnboardingPolicyFragment : Fragment() {
    private lateinit var termsOfUseUrl: String
    private lateinit var privacyPolicyUrl: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.onboarding_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.policyTitleText).setAsAccessibilityHeading()

        // Acceptance is stored as true under KEY_POLICY_ACCEPTED in the activity's private
        // preferences before navigating to login.
        requireView().findViewById<TextView>(R.id.policyAcceptButton).setOnClickListener {
            requireActivity().getPreferences(Context.MODE_PRIVATE).edit {
                putBoolean(KEY_POLICY_ACCEPTED, true)
            }

            val direction = OnboardingPolicyFragmentDirections.actionOnboardingPolicyFragmentToLogin()
            findNavController().navigate(direction)
        }

        // These fields must be assigned here, before addPolicyLinks and the span matching below
        // read them.
        termsOfUseUrl = MainConfig.termsOfUseUrl
        privacyPolicyUrl = MainConfig.privacyPolicyUrl

        val policySummary = resources.getString(R.string.onboarding_policy_summary)
        val html = addPolicyLinks(policySummary)

        val policySummaryHtml = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
            else -> @Suppress("DEPRECATION") Html.fromHtml(addPolicyLinks(policySummary))
        }

        val spannable = SpannableString(policySummaryHtml)
        val spans = spannable.getUrlSpans()
        // Terms and privacy links report their clicks to analytics
        val customSpans = spans.map {
            // Links are matched by exact URL string, so only the terms and privacy links report
            // clicks; any other link gets the no-op callback.
            when (val url = it.url) {
                termsOfUseUrl -> UrlCustomSpan(url) { AdobeAnalytics.Onboarding.reportClickTermsOfUse(AppStateService.appState) }
                privacyPolicyUrl -> UrlCustomSpan(url) { AdobeAnalytics.Onboarding.reportClickPrivacyPolicy(AppStateService.appState) }
                else -> UrlCustomSpan(url)
            }
        }

        // The indexes line up because map keeps the order of spans.
        customSpans.forEachIndexed { i, span -> spannable.replace(spans[i], span) }
        requireView().findViewById<TextView>(R.id.policySummaryText).apply {
            setText(spannable)
            // Without LinkMovementMethod the spans would never receive clicks.
            movementMethod = LinkMovementMethod.getInstance()
        }

        AdobeAnalytics.reportPageView(AppStateService.appState, "onboarding: privacy")
    }

    private fun addPolicyLinks(summary: String): String {
        var preppedString = summary

        // The terms URL goes right after the first double quote. If there is no quote, indexOf
        // gives -1, so it goes at index 0.
        val term1Start = summary.indexOf('"') + 1
        preppedString = preppedString.substring(0, term1Start) + termsOfUseUrl + preppedString.substring(term1Start)

        // The search starts two characters past the inserted terms URL, which skips its closing
        // quote. For example, with term1Start 9 and a 20-character URL, the search starts at 31
        // and finds the next attribute's opening quote.
        val term2Start = preppedString.indexOf('"', term1Start + termsOfUseUrl.length + 2) + 1
        preppedString = preppedString.substring(0, term2Start) + privacyPolicyUrl + preppedString.substring(term2Start)

        return preppedString
    }

    private class UrlCustomSpan(url: String, var onClick: () -> Unit = {}) : URLSpan(url) {
        override fun onClick(widget: View) {
            // URLSpan's own click handling opens the link before the callback runs.
            super.onClick(widget)
            onClick.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // This runs after super, which switches underline on, so the link keeps its colour but
            // loses the underline.
            ds.isUnderlineText = false
        }
    }

    companion object {
        const val KEY_POLICY_ACCEPTED = "com.velbelix.sportsnet.onboarding.KEY_POLICY_ACCEPTED"
    }
}
