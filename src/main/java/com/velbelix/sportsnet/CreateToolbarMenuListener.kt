/*
 * Handles clicks on the main toolbar's menu items. The settings item opens the settings screen.
 * The developer items flip debug flags, adjust or reset feedback-request state, force the
 * rooted-device exception screen, request a player debug broadcast, or raise test errors. The
 * listener reads and writes state held by the fragment's injected services and shared view models,
 * by the activity, and by the shared rooted flag, so all of these must be ready before a click
 * arrives. Any item it does not recognize is passed back to the fragment's onOptionsItemSelected.
 */
package com.velbelix.sportsnet

import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.velbelix.lib.common.isRootedDevice
import com.velbelix.lib.common.nav.getNavController
import com.velbelix.sportsnet.analytics.QuantumAnalytics
import com.velbelix.sportsnet.data.FeedbackMetricTestNegative
import com.velbelix.sportsnet.data.FeedbackMetricTestPositive
import com.velbelix.sportsnet.other.ExceptionViewType
import com.velbelix.sportsnet.settings.DevSettings
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import android.view.MenuItem

/**
 * Holds the fragment for its services, view models and navigation, and the activity for the
 * ad-mode flag. Several branches call requireActivity or requireContext, so the fragment must
 * still be attached when a click is handled.
 */
internal class CreateToolbarMenuListener(
    private val fragment: MainFragment,
    private val mainActivity: MainActivity
) : Toolbar.OnMenuItemClickListener {

    /**
     * Each branch returns true to mark the click as consumed, with two exceptions: the crash
     * branch throws, and the fallback returns whatever the fragment reports.
     */
    override fun onMenuItemClick(item: MenuItem) = when (item.itemId) {
        R.id.settings_menu -> {
            val action = MainFragmentDirections.actionMainFragmentToSettingsFragment()
            fragment.getNavController().navigate(action)
            true
        }

        // Dev Menu
        // | Toggle Ads production/testing
        R.id.dev_ads_prod -> {
            // Reads the flag once and writes its inverse to both the flag and the check mark, so
            // the menu's check state follows the flag. For example, false becomes true and the
            // item shows checked.
            val isProduction = mainActivity.devAdsAreProduction
            mainActivity.devAdsAreProduction = !isProduction
            item.isChecked = !isProduction
            true
        }
        // | Toggle allow proxy connection
        R.id.dev_allow_proxy -> {
            // Uses the same read, invert and write steps as the ads toggle, applied to the network
            // service's proxy flag.
            val isAllowed = fragment.networkService.devAllowProxyConnection
            fragment.networkService.devAllowProxyConnection = !isAllowed
            item.isChecked = !isAllowed
            true
        }
        // | Toggle allow VPN connection
        R.id.dev_allow_vpn -> {
            val isAllowed = fragment.networkService.devAllowVpnConnection
            fragment.networkService.devAllowVpnConnection = !isAllowed
            item.isChecked = !isAllowed
            true
        }
        // | Clear policy acceptance preferences
        R.id.dev_clear_policy -> {
            DevSettings.clearPolicyPreferences(fragment.requireActivity())
            true
        }
        // | Adjust feedback external call-out positive
        R.id.dev_feedback_positive -> {
            // Launched in the fragment's lifecycle scope, so the score adjustment runs as a
            // coroutine that is cancelled with the fragment. The click returns true at once
            // without waiting for it.
            fragment.lifecycleScope.launch {
                fragment.feedbackService.adjustScore(
                    fragment.requireActivity(),
                    FeedbackMetricTestPositive
                )
            }
            true
        }
        // | Adjust feedback external call-out negative
        R.id.dev_feedback_negative -> {
            fragment.lifecycleScope.launch {
                fragment.feedbackService.adjustScore(
                    fragment.requireActivity(),
                    FeedbackMetricTestNegative
                )
            }
            true
        }
        // | Show feedback request score
        R.id.dev_feedback_score -> {
            Toast.makeText(
                fragment.requireContext(),
                "Score is ${fragment.feedbackService.score}",
                Toast.LENGTH_SHORT
            ).show()
            true
        }
        // | Reset feedback request score
        R.id.dev_feedback_reset_score -> {
            // Unlike the other feedback coroutines, this one is not tied to the fragment's
            // lifecycle, so the reset keeps running even if the fragment is destroyed.
            GlobalScope.launch {
                fragment.feedbackService.devResetScore(fragment.requireActivity())
            }
            true
        }
        // | Reset feedback request disabled flag
        R.id.dev_feedback_reset_never -> {
            fragment.feedbackService.devResetRequestDisabled(
                fragment.requireActivity()
            )
            true
        }
        // | Reset feedback requests database and show the number of deleted entries
        R.id.dev_feedback_reset_requests -> {
            fragment.lifecycleScope.launch {
                // The toast appears only after the deletion has returned its count, because both
                // steps run in order inside the same coroutine.
                val entriesDeleted = fragment.feedbackService.devResetRequestReportsDatabase()
                Toast.makeText(
                    fragment.requireContext(),
                    "Reset database, $entriesDeleted entries deleted.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            true
        }
        // | Reset remove build-based reset marker
        R.id.dev_feedback_reset_build -> {
            fragment.feedbackService.devResetBuildReset(fragment.requireActivity())
            true
        }
        // | Force toggle rooted device setting
        R.id.dev_force_rooted_device -> {
            // The check mark is first set to the inverse of the shared flag, and the flag is then
            // copied from it, so both end up equal. Turning the flag on reports the rooted event
            // and opens the exception screen; turning it off does nothing more.
            item.isChecked = !isRootedDevice
            isRootedDevice = item.isChecked

            if (isRootedDevice) {
                QuantumAnalytics.onRootedDevice()
                fragment.getNavController().navigate(
                    MainFragmentDirections.actionGlobalException(
                        ExceptionViewType.ROOTED
                    )
                )
            }
            true
        }
        // | Request a debug info broadcast
        R.id.dev_player_info -> {
            // Setting the shared view model's value to true is the request itself; whatever
            // observes that value carries out the broadcast.
            fragment.playerViewModel.requestDebugBroadcast.value = true
            true
        }
        // | Throw a test crash
        R.id.dev_throw_crash -> {
            // Throws straight out of the click handler, so this branch never returns a value.
            throw Exception("Test exception from dev menu")
        }
        // | Show the exception handler dialog
        R.id.dev_throw_dialog -> {
            // showExceptionDialog is an extension declared inside DevSettings, so it is called
            // within that object's scope with the fragment as receiver.
            with(DevSettings) { fragment.showExceptionDialog() }
            true
        }
        // | default
        else -> fragment.onOptionsItemSelected(item)
    }
}
