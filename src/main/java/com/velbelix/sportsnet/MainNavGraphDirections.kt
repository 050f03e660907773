/*
 * Builds NavDirections objects for the graph-wide onboarding, login, exception and feedback
 * actions. The constructor and the argument classes are private, so the companion functions are
 * the only way to get these objects. Each returned object reports its R.id action through
 * getActionId, and getArguments packs its constructor values into a new Bundle. Onboarding takes
 * no arguments and uses ActionOnlyNavDirections.
 */
package com.velbelix.sportsnet

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.other.ExceptionViewType
import java.io.Serializable
import java.util.Arrays

class MainNavGraphDirections private constructor() {
    /**
     * Login action: providers goes into the Bundle as a Parcelable array under "providers", and
     * forwardToMain goes in as a boolean.
     */
    private data class ActionGlobalLogin(
        val providers: Array<ProviderJson>,
        val forwardToMain: Boolean = false
    ) : NavDirections {
        override fun getArguments(): Bundle {
            val result = Bundle()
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

            // Compares providers by reference. Two instances that hold separate arrays with the
            // same contents are therefore unequal. hashCode stays consistent with this, because
            // the same array instance always gives the same Arrays.hashCode value.
            if (providers !== other.providers) {
                return false
            }
            if (forwardToMain != other.forwardToMain) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            var result = Arrays.hashCode(providers)
            // Folds the flag into the array hash. For example, an array hash of 5 with
            // forwardToMain true gives 31*5+1 = 156.
            result = 31 * result + (if (forwardToMain) 1 else 0)
            return result
        }

        override fun toString(): String {
            // Arrays.toString prints the array's elements instead of its identity.
            return "ActionGlobalLogin(providers=${Arrays.toString(providers)}, forwardToMain=$forwardToMain)"
        }
    }

    private data class ActionGlobalException(
        val exceptionViewType: ExceptionViewType
    ) : NavDirections {
        override fun getArguments(): Bundle {
            val result = Bundle()
            // The check looks at the declared class, not at the runtime value, so the same branch
            // is taken for every ExceptionViewType value. An enum type would pass the Serializable
            // check, because Java enums implement Serializable. If neither check passes, the
            // exception is thrown when getArguments is called, not when the action is built.
            if (Parcelable::class.java.isAssignableFrom(ExceptionViewType::class.java)) {
                result.putParcelable("exceptionViewType", this.exceptionViewType as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(ExceptionViewType::class.java)) {
                result.putSerializable(
                    "exceptionViewType", this.exceptionViewType as Serializable
                )
            } else {
                throw UnsupportedOperationException("${ExceptionViewType::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }

        override fun getActionId(): Int = R.id.action_global_exception

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other?.javaClass != javaClass) {
                return false
            }

            other as ActionGlobalException

            // Compares the two values with ExceptionViewType's own equals.
            if (exceptionViewType != other.exceptionViewType) {
                return false
            }
            return true
        }

        override fun hashCode(): Int = exceptionViewType.hashCode()

        override fun toString(): String =
            "ActionGlobalException(exceptionViewType=$exceptionViewType)"
    }

    private data class ActionGlobalFeedback(
        val feedbackUri: Uri
    ) : NavDirections {
        override fun getArguments(): Bundle {
            val result = Bundle()
            // Uri implements Parcelable, so this branch is the one taken, and the Serializable and
            // throwing branches are never reached.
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

    /**
     * Each call returns a new object, and the caller keeps the array passed to actionGlobalLogin.
     */
    companion object {
        fun actionGlobalOnboarding(): NavDirections =
            ActionOnlyNavDirections(R.id.action_global_onboarding)

        fun actionGlobalLogin(
            providers: Array<ProviderJson>,
            forwardToMain: Boolean = false
        ): NavDirections = ActionGlobalLogin(providers, forwardToMain)

        fun actionGlobalException(exceptionViewType: ExceptionViewType): NavDirections =
            ActionGlobalException(exceptionViewType)

        fun actionGlobalFeedback(feedbackUri: Uri): NavDirections =
            ActionGlobalFeedback(feedbackUri)
    }
}
