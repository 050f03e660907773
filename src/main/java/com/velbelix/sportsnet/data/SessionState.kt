/*
 * Models the result of a session check as a sealed, parcelable hierarchy. The three valid variants
 * carry an auth token and a SessionJson, while Invalid carries only an optional StreamException
 * and reports null for both. isValid groups the three valid variants, and the companion turns
 * Valid or ValidConcurrencyOff into ValidAtHome.
 */
package com.velbelix.sportsnet.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

sealed class SessionState  : Parcelable {
    /**
     * These are nullable only so that Invalid can return null; each valid variant narrows them to
     * non-null.
     */
    abstract val authToken: String?
    abstract val session: SessionJson?

    fun isValid() = when (this) {
        is Valid, is ValidAtHome, is ValidConcurrencyOff -> true
        else -> false
    }

    companion object {
        /**
         * The concurrencySessionId of Valid is dropped in the result.
         */
        fun toAtHome(sessionState: Valid): ValidAtHome {
            return ValidAtHome(
                authToken = sessionState.authToken,
                session = sessionState.session
            )
        }

        fun toAtHome(sessionState: ValidConcurrencyOff): ValidAtHome {
            return ValidAtHome(
                authToken = sessionState.authToken,
                session = sessionState.session
            )
        }
    }

    @Parcelize
    data class Valid(
        override val authToken: String,
        override val session: SessionJson,
        val concurrencySessionId: String,
    ) : SessionState()

    @Parcelize
    data class ValidAtHome(
        override val authToken: String,
        override val session: SessionJson,
    ) : SessionState()

    @Parcelize
    data class ValidConcurrencyOff(
        override val authToken: String,
        override val session: SessionJson,
    ) : SessionState()

    @Parcelize
    data class Invalid(
        val reason: StreamException? = null
    ) : SessionState() {
        /**
         * These getters have no backing field, so Invalid's constructor, and with it its parcel
         * content and equality, involve only reason.
         */
        override val authToken: String?
            get() = null

        override val session: SessionJson?
            get() = null
    }
}
