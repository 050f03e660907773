/*
 * Asks the user to confirm signing out. A page view is reported when the dialog is built. Confirm
 * calls logout on the activity-scoped AuthViewModel and then reports a sign-out of true. Cancel
 * only reports false. Callers open it through show.
 */
package com.velbelix.sportsnet.auth

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

class LogoutDialog : DialogFragment() {
    /**
     * This is the same activity-scoped instance that LoginFragment uses, so logout acts on the
     * app-wide auth state.
     */
    private val authViewModel: AuthViewModel by sharedViewModel(
            owner = { ViewModelOwner.from(requireActivity(), requireActivity()) },
            parameters = { parametersOf((requireActivity() as MainActivity).networkExceptionHandler) }
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        AdobeAnalytics.reportPageView(AppStateService.appState, "confirm sign out")
        // The dialog is built on the host activity. If the fragment is not attached, this throws
        // instead of returning a dialog.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.auth_logout_dialog)
                    .setPositiveButton(R.string.auth_logout_dialog_confirm) { _, _ ->
                        onClickConfirm()
                        // Analytics is reported after logout has been started, with true marking a
                        // confirmed sign-out.
                        AdobeAnalytics.Auth.reportSignOut(AppStateService.appState, true)
                    }
                    .setNegativeButton(R.string.auth_logout_dialog_cancel) { _, _ ->
                        AdobeAnalytics.Auth.reportSignOut(AppStateService.appState, false)
                    }

            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    private fun onClickConfirm() {
        Timber.d("Clicked confirm logout.")
        authViewModel.logout()
    }

    companion object {
        /**
         * Adds a new dialog under the tag "LogoutDialog" on every call.
         */
        fun show(fm: FragmentManager) {
            LogoutDialog().show(fm, "LogoutDialog")
        }
    }
}
