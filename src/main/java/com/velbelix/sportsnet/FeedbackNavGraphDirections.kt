/*
 * Supplies the NavDirections for the global feedback action, carrying the given Uri as a
 * parcelable argument.
 */
package com.velbelix.sportsnet

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavDirections

class FeedbackNavGraphDirections private constructor() {
    private data class ActionGlobalFeedback(
            val feedbackUri: Uri
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_global_feedback

        /**
         * A new Bundle is built on every call, with the Uri stored under the key "feedbackUri".
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putParcelable("feedbackUri", feedbackUri)
            return result
        }
    }

    companion object {
        fun actionGlobalFeedback(feedbackUri: Uri): NavDirections =
                ActionGlobalFeedback(feedbackUri)
    }
}
