/*
 * Shows an alert dialog for an ExceptionViewType, taking the title, message and button labels from
 * the string array that type names. The secondary constructor stores the type and an optional API
 * description in the fragment arguments, the properties read them back, and onCreateDialog builds
 * the dialog from them.
 */
package com.velbelix.sportsnet.other

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velbelix.lib.common.nav.openWebUrl
import com.velbelix.sportsnet.MainConfig
import timber.log.Timber
import java.util.Locale

class ExceptionDialog() : DialogFragment() {
    constructor(
        exceptionViewType: ExceptionViewType,
        exceptionDescriptionFromApi: String? = null
    ) : this() {
        arguments = bundleOf(
            "exceptionViewType" to exceptionViewType,
            "exceptionDescriptionFromApi" to exceptionDescriptionFromApi
        )
    }

    /** Kept in the arguments, so the system restores them when it recreates the fragment. */
    private val exceptionViewType
        get() = requireArguments().getSerializable("exceptionViewType") as ExceptionViewType
    private val exceptionDescriptionFromApi
        get() = requireArguments().getString("exceptionDescriptionFromApi")

    /** Resolves the string array once, at first use, with the fragment's own context. */
    private val args by lazy { exceptionViewType.asExceptionView(requireContext()) }
    val dialogTitle get() = args.title
    /**
     * For SERVICE_ADOBE the API text follows the resource description after a space, with its
     * first letter title-cased, so "timeout" becomes "Timeout". Other types show the API text when
     * there is one and otherwise the resource description.
     */
    val dialogMessage get() = if (exceptionViewType == ExceptionViewType.SERVICE_ADOBE) {
        args.description + " " + exceptionDescriptionFromApi?.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
        }
    } else if (exceptionDescriptionFromApi == null) {
        args.description
    } else {
        exceptionDescriptionFromApi
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val activity = requireActivity()
        Timber.v("$exceptionViewType exception dialog shown.")

        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(dialogTitle)
            .setMessage(dialogMessage)
        // Each button is added only when the array supplies its label. The positive button opens
        // the FAQ page. The neutral label goes on the dialog's negative button, which only
        // dismisses.
        if (args.positiveButton != null) builder.setPositiveButton(args.positiveButton) { _, _ ->
            requireContext().openWebUrl(Uri.parse(MainConfig.faqUrl))
        }
        if (args.neutralButton != null) builder.setNegativeButton(args.neutralButton) { dialog, _ ->
            dialog.dismiss()
        }
        return builder.create()
    }
}
