/*
 * Builds a non-cancelable Material alert dialog from a caller-supplied title and message, with
 * every button wired to one shared click listener. The negative button is added only when the
 * constructor flag asks for it.
 */
package com.velbelix.sportsnet.feedback

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velbelix.sportsnet.R

import timber.log.Timber

class FeedbackDialog
constructor(
    private val dialogTitle: String,
    private val dialogMessage: String,
    private val clickAction: DialogInterface.OnClickListener,
    private val shouldShowNegativeButton: Boolean
) : DialogFragment() {

    init {
        // Set at construction, so back presses and outside touches cannot dismiss the dialog and
        // the user must press a button.
        this.isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws IllegalStateException if the fragment is not attached to an activity.
        val context = requireActivity()
        Timber.v("Feedback dialog shown.")
        val positiveButtonText = context.resources.getString(R.string.feedback_dialog_positive)
        val neutralButtonText = context.resources.getString(R.string.feedback_dialog_neutral)
        val negativeButtonText = context.resources.getString(R.string.feedback_dialog_negative)
        val alertDialogBuilder: AlertDialog.Builder = MaterialAlertDialogBuilder(context)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
        // One listener serves every button, so it must tell them apart by the which argument, such
        // as DialogInterface.BUTTON_POSITIVE.
        alertDialogBuilder.setPositiveButton(positiveButtonText, clickAction)
        alertDialogBuilder.setNeutralButton(neutralButtonText, clickAction)
        // When false, only the positive and neutral buttons are shown.
        if (shouldShowNegativeButton) {
            alertDialogBuilder.setNegativeButton(negativeButtonText, clickAction)
        }
        return alertDialogBuilder.create()
    }
}
