/*
 * Holds helpers for resetting the activity's policy-acceptance flag, showing a sample exception
 * dialog and building a plain title-and-message dialog fragment.
 */
package com.velbelix.sportsnet.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.velbelix.sportsnet.other.ExceptionDialog
import com.velbelix.sportsnet.other.ExceptionViewType

object DevSettings {
    /**
     * Writes false rather than removing the key, in this activity's own private preferences;
     * apply() saves in the background.
     */
    fun clearPolicyPreferences(activity: Activity) = with (activity.getPreferences(Context.MODE_PRIVATE).edit()) {
        putBoolean("com.velbelix.sportsnet.onboarding.KEY_POLICY_ACCEPTED", false)
        apply()
    }

    /**
     * The extension is declared inside the object, so callers need DevSettings in scope to use it;
     * the fragment must be attached for parentFragmentManager.
     */
    fun Fragment.showExceptionDialog(){
        val dialog = ExceptionDialog(ExceptionViewType.STREAM_OUT_OF_ZIP, "test error dialog")
        dialog.show(parentFragmentManager, "dialog")
    }

    /**
     * Title and text are kept in the arguments, so the system restores them when it recreates the
     * fragment with the no-argument constructor.
     */
    class BasicDialog() : DialogFragment() {
        constructor(dialogTitle: String, dialogText: String) : this() {
            arguments = bundleOf("dialogTitle" to dialogTitle, "dialogText" to dialogText)
        }
        /**
         * requireArguments() throws when the fragment was built without arguments; a missing key
         * gives null.
         */
        val dialogTitle get() = requireArguments().getString("dialogTitle")
        val dialogText get() = requireArguments().getString("dialogText")

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Throws if the fragment is not attached to an activity when the dialog is built.
            val builder = AlertDialog.Builder(requireActivity())
            val dialog = builder.setTitle(dialogTitle).setMessage(dialogText).create()
            return dialog
        }
    }
}
