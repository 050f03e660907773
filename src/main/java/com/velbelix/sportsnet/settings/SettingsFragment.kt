/*
 * Shows the settings menu as a frameless dialog pinned to the top end of the screen, just below
 * the action bar. Rows are built from two configured lists, joined by a section label, with a
 * sign-in/sign-out row on top. Each label gets a stretchable background spacer. onCreate snapshots
 * the item list, onCreateView builds one view per item in the same order, and onViewCreated wires
 * clicks by zipping views with items. Clicks go to in-app navigation, a feedback screen or an
 * external viewer. An observed auth state keeps the login row current and opens login when a
 * provider list arrives.
 */
package com.velbelix.sportsnet.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.navigation.navOptions
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.addDeviceInfoQueryParams
import com.velbelix.lib.common.dpToPx
import com.velbelix.lib.common.nav.getDeepLink
import com.velbelix.lib.common.nav.getNavController
import com.velbelix.lib.common.nav.navToNotificationSettings
import com.velbelix.lib.common.nav.navigate
import com.velbelix.lib.common.setAsAccessibilityHeading
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.analytics.QuantumAnalytics
import com.velbelix.sportsnet.auth.LogoutDialog
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.SettingsOptionJson
import com.velbelix.sportsnet.feedback.FeedbackService
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber
import java.util.Locale

class SettingsFragment : DialogFragment() {

    companion object {
        /**
         * This is a getter, so each read queries the config again and builds a new list; onCreate
         * reads it once and keeps that snapshot for the views.
         */
        val settingsList: List<SettingsItem>
            get() = MainConfig.getSettingsList_2().toSettingsItems()

        private val settingsJsonToItem: (SettingsOptionJson) -> SettingsItem = { json ->
            SettingsItem(json.title, json.url)
        }

        /**
         * Example: two items in first and two in second give five items, with the label at index
         * 2; the label's null deepLink is what marks it as a non-clickable header later on.
         */
        private fun Pair<List<SettingsOptionJson>, List<SettingsOptionJson>>.toSettingsItems() =
            first.map(settingsJsonToItem) +
                    SettingsItem(label = "MORE FROM SPECTRUM", deepLink = null) +
                    second.map(settingsJsonToItem)
    }

    /**
     * A null deepLink means a section label rather than a clickable row.
     */
    data class SettingsItem(val label: String, val deepLink: String?)

    /**
     * Activity-scoped, so auth state is shared with other screens; building it casts the host to
     * MainActivity, so this fragment must live in that activity.
     */
    private val authViewModel by sharedViewModel<AuthViewModel> {
        parametersOf((requireActivity() as MainActivity).networkExceptionHandler)
    }

    private val feedbackService by inject<FeedbackService>()

    /**
     * Set when this screen forwards straight to notification settings, so the next onResume skips
     * one page-view report.
     */
    private var analyticsIgnorePageView = false

    private lateinit var loginTextView: TextView
    /**
     * Index i of this list and index i of settingsItemViews describe the same row; every zip below
     * depends on that pairing.
     */
    private lateinit var settingsItemList: List<SettingsItem>
    private lateinit var settingsItemViews: List<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style has to be set before the dialog is created for the frameless style to take
        // effect.
        setStyle(STYLE_NO_FRAME, 0)
        super.onCreate(savedInstanceState)
        settingsItemList = settingsList
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val fragmentView = inflater.inflate(R.layout.settings_fragment, container, false)
        val settingsViewList = fragmentView.findViewById<SettingsListView>(R.id.settingsListView)

        // The login row is added first and is not in settingsItemList, so it has no index in the
        // parallel lists and gets its click handler separately.
        loginTextView = inflater.inflate(R.layout.settings_item, settingsViewList, false) as TextView
        settingsViewList.addView(loginTextView)

        // Labels use their own layout; every other item uses the clickable row layout.
        settingsItemViews = settingsItemList.map {
            val itemView = if (it.deepLink != null) {
                inflater.inflate(R.layout.settings_item, settingsViewList, false) as TextView
            }
            else {
                inflater.inflate(R.layout.settings_item_label, settingsViewList, false) as TextView
            }
            settingsViewList.addView(itemView)
            itemView
        }

        settingsItemViews.zip(settingsItemList).forEach { (itemView, item) ->
            itemView.text = item.label
        }

        // Each label starts a section whose background stretches to the next label or the end of the list
        settingsItemList
            .mapIndexed { index, settingsItem -> index to settingsItem }
            .filter { (_, item) -> item.deepLink == null }
            .let { labelItems ->
                labelItems.forEach { labelItem ->
                    val (index, _) = labelItem
                    // Spacers are appended after all rows; where each one ends up is left to
                    // applyBackgroundConstraints.
                    val spacerView = inflater.inflate(R.layout.view_empty_stretchable, settingsViewList, false)
                    settingsViewList.addView(spacerView)
                    // indexOf finds the pair's own position, because each pair carries a distinct
                    // index. The last label is bounded by the list view itself.
                    if (labelItems.indexOf(labelItem) == labelItems.size - 1) {
                        settingsViewList.applyBackgroundConstraints(
                            spacerView,
                            settingsItemViews[index],
                            settingsViewList
                        )
                    }
                    else {
                        // Other labels are bounded by the item view at the next index; with labels
                        // at indices 2 and 5, the first spacer spans views 2 to 3.
                        settingsViewList.applyBackgroundConstraints(
                            spacerView,
                            settingsItemViews[index],
                            settingsItemViews[index + 1]
                        )
                    }
                    // The section background goes on the spacer, not on the rows.
                    spacerView.background = requireContext().getDrawable(R.drawable.settings_section_bg)
                }
            }

        // Tapping outside the dialog dismisses it.
        dialog?.setCanceledOnTouchOutside(true)

        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val versionText = requireView().findViewById<TextView>(R.id.versionText)
        versionText.text = "v4.0.16"

        // When the state is Pending with a provider list, navigate to login and pass the list as
        // an array; a Pending state with a null list changes only the label.
        authViewModel.authState.observe(viewLifecycleOwner) { authState ->
            loginTextView.text = getLoginLabelText(authState.isLoggedIn())

            when (authState) {
                is AuthState.Pending -> {
                    authState.mvpdList?.let { mvpdList ->
                        SettingsFragmentDirections.actionGlobalLogin(mvpdList.toTypedArray())
                            .also { navDirections ->
                                getNavController(this).navigate(navDirections)
                            }
                    }
                }
                else -> Unit
            }
        }

        // Sets the label right away, before any observer callback; a missing state counts as not
        // logged in.
        loginTextView.text = getLoginLabelText(authViewModel.authState.value?.isLoggedIn() ?: false)

        loginTextView.setOnClickListener {
            // In any state other than LoggedIn or NotLoggedIn the click does nothing, but it is
            // still reported to analytics below.
            when (authViewModel.authState.value!!) {
                is AuthState.LoggedIn -> {
                    LogoutDialog.show(parentFragmentManager)
                }
                is AuthState.NotLoggedIn -> {
                    // Dismiss the menu before starting login so the login flow is not shown behind
                    // it.
                    dialog?.dismiss()
                    authViewModel.login()
                }
                else -> Unit
            }
            AdobeAnalytics.reportSettingsClicked(
                AppStateService.appState as AppState,
                loginTextView.text.toString().lowercase(Locale.US)
            )
        }

        settingsItemViews
            .zip(settingsItemList)
            .filter { (_, item) ->
                item.deepLink != null
            }
            .forEach { (itemView, item) ->
                itemView.setOnClickListener { _ ->
                    var uri = Uri.parse(item.deepLink!!)

                    when {
                        // Kotlin's nullable equals returns false for a missing scheme, so such
                        // links fall through to the later branches.
                        uri.scheme.equals("specsports", ignoreCase = true) -> {
                            getNavController(this).navigate(
                                uri,
                                navOptions {
                                    // Single-top avoids stacking a second copy of a destination
                                    // that is already on top.
                                    launchSingleTop = true
                                },
                                bundleOf("deep_link" to uri)
                            )
                        }
                        // Feedback-form links get the app version, the logged-in provider's name
                        // (null when signed out), the feedback score and the marketing id added as
                        // query parameters, then open in the in-app feedback screen instead of a
                        // browser.
                        uri.host.equals("form.jotform.com", ignoreCase = true) -> {
                            uri = uri.addDeviceInfoQueryParams(
                                requireContext(),
                                "4.0.16",
                                (authViewModel.authState.value as? AuthState.LoggedIn)?.loggedInData?.provider?.displayName,
                                feedbackService.score,
                                AdobeAnalytics.userMarketingId
                            )
                            SettingsFragmentDirections.actionGlobalFeedback(uri)
                                .also { navDirections ->
                                    getNavController(this).navigate(navDirections)
                                }
                        }
                        else -> {
                            // Every other link goes to whatever external app handles ACTION_VIEW.
                            urlNavigation(uri)
                        }
                    }

                    AdobeAnalytics.reportSettingsClicked(
                        AppStateService.appState as AppState,
                        (itemView).text.toString().lowercase(Locale.US)
                    )
                }
            }

        // Set up click listener for the close image
        val closeImage = requireView().findViewById<ImageView>(R.id.closeImage)
        // Pops the navigation back stack instead of just dismissing the dialog.
        closeImage.setOnClickListener {
            // Navigate back
            getNavController(this).popBackStack()
        }

        // Both legal URLs are parsed once when the view is set up and reused on every click.
        val privacyPolicy = Uri.parse(MainConfig.privacyPolicyUrl)
        val termsOfUse = Uri.parse(MainConfig.termsOfUseUrl)
        val policyButton = requireView().findViewById<TextView>(R.id.policyText)
        policyButton.setOnClickListener {

            urlNavigation(privacyPolicy)
            AdobeAnalytics.reportSettingsClicked(
                AppStateService.appState as AppState,
                requireView().findViewById<TextView>(R.id.policyText).text.toString()
                    .lowercase(Locale.US)
            )
        }

        val tosButton = requireView().findViewById<TextView>(R.id.tosText)
        tosButton.setOnClickListener {

            urlNavigation(termsOfUse)
            AdobeAnalytics.reportSettingsClicked(
                AppStateService.appState as AppState,
                requireView().findViewById<TextView>(R.id.tosText).text.toString()
                    .lowercase(Locale.US)
            )
        }

        val header = requireView().findViewById<ImageView>(R.id.logoImage)
        header.setAsAccessibilityHeading()

        Timber.d("deepLink: ${getDeepLink()}")
        // A deep link whose host is "notifications" skips the menu: it forwards to notification
        // settings and sets the flag so this screen's page view is not reported.
        val deepLink = getDeepLink()

        if (deepLink?.host == "notifications") {
            Timber.d(getNavController(this).currentDestination.toString())
            this.analyticsIgnorePageView = true
            getNavController(this).navToNotificationSettings(requireContext())
        }
    }

    override fun onResume() {
        super.onResume()

        dialog?.window?.apply {

            // Fixed dialog size of 300 by 500 dp, converted to pixels.
            setLayout(dpToPx(300), dpToPx(500))

            // Anchors the dialog to the top end corner, so it opens on the left in right-to-left
            // layouts.
            setGravity(Gravity.END or Gravity.TOP)

            attributes = attributes.apply {
                val tv = TypedValue()
                requireContext().theme.resolveAttribute(
                    android.R.attr.actionBarSize,
                    tv,
                    true
                )
                // Offsets the dialog down by the theme's action bar height in pixels; a 56dp bar
                // at density 3 gives y = 168.
                y = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
            }

            // No dimming behind the dialog, so the screen underneath stays fully visible.
            setDimAmount(0f)
        }

        // A page view is reported on every resume; the flag skips exactly one resume and is then
        // cleared.
        if (!analyticsIgnorePageView) {
            AdobeAnalytics.reportPageView(AppStateService.appState as AppState, "settings")
            QuantumAnalytics.PageView.pageViewSettings()
        }
        else {
            analyticsIgnorePageView = false
        }
    }

    /**
     * Opens the link in an external app through an ACTION_VIEW intent; it is also used by the
     * configured rows and the policy and terms buttons.
     */
    internal fun urlNavigation(link: Uri) {
        Timber.d("Navigate to $link")
        val intent = Intent(Intent.ACTION_VIEW, link)
        startActivity(intent)
    }

    /**
     * This text is also lowercased and sent as the login row's analytics label.
     */
    private fun getLoginLabelText(isLoggedIn: Boolean) =
        if (isLoggedIn) "SIGN OUT" else "SIGN IN"
}
