/*
 * Builds NavDirections for the two graph-wide actions reachable from the settings graph, feedback
 * and login. Both come from companion functions that wrap private argument classes. Each object
 * reports an R.id action id, and on getArguments it packs its values into a new Bundle under
 * "feedbackUri", "providers" and "forwardToMain". MainNavGraphDirections uses the same action ids
 * and keys, so both classes produce the same bundle for the same inputs.
 */
package com.velbelix.sportsnet

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.velbelix.sportsnet.data.ProviderJson
import java.io.Serializable
import java.util.Arrays

class SettingsNavGraphDirections private constructor() {
    private data class ActionGlobalFeedback(
        val feedbackUri: Uri
    ) : NavDirections {
        override fun getArguments(): Bundle {
            val result = Bundle()
            // Uri is Parcelable, so feedbackUri is always stored with putParcelable.
            if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
                result.putParcelable("feedbackUri", this.feedbackUri as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
                result.putSerializable("feedbackUri", this.feedbackUri as Serializable)
            } else {
                throw UnsupportedOperationException("${Uri::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }

        override fun getActionId(): Int = R.id.action_global_feedback

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other?.javaClass != javaClass) {
                return false
            }

            other as ActionGlobalFeedback

            if (feedbackUri != other.feedbackUri) {
                return false
            }
            return true
        }

        override fun hashCode(): Int = feedbackUri.hashCode()

        override fun toString(): String = "ActionGlobalFeedback(feedbackUri=$feedbackUri)"
    }

    private data class ActionGlobalLogin(
        val providers: Array<ProviderJson>,
        val forwardToMain: Boolean = false
    ) : NavDirections {
        override fun getArguments(): Bundle {
            val result = Bundle()
            // The Bundle holds the array passed in, and the destination reads it back under the
            // "providers" key.
            result.putParcelableArray("providers", this.providers)
            result.putBoolean("forwardToMain", this.forwardToMain)
            return result
        }

        override fun getActionId(): Int = R.id.action_global_login

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other?.javaClass != javaClass) {
                return false
            }

            other as ActionGlobalLogin

            // Only the same array instance makes two login actions equal. Equal contents in
            // separate arrays are not enough.
            if (providers !== other.providers) {
                return false
            }
            if (forwardToMain != other.forwardToMain) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            // For example, an empty providers array hashes to 1, so with forwardToMain false the
            // result is 31*1+0 = 31.
            var result = Arrays.hashCode(providers)
            result = 31 * result + (if (forwardToMain) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "ActionGlobalLogin(providers=${Arrays.toString(providers)}, forwardToMain=$forwardToMain)"
        }
    }

    companion object {
        fun actionGlobalFeedback(feedbackUri: Uri): NavDirections = ActionGlobalFeedback(feedbackUri)

        /**
         * forwardToMain defaults to false when omitted, matching the main graph's login action.
         */
        fun actionGlobalLogin(
            providers: Array<ProviderJson>,
            forwardToMain: Boolean = false
        ): NavDirections = ActionGlobalLogin(providers, forwardToMain)
    }
}
