/*
 * Classifies Adobe Pass AdvancedStatus results into typed IOExceptions. fromStatus tests the
 * status id against each subclass regex in a fixed order and wraps the status in the first
 * subclass that matches, falling back to IgnoredException. Every subclass keeps the original
 * status and builds its message as "id: message", so callers can branch on the type and still read
 * the raw status.
 */
package com.velbelix.lib.auth.adobe

import com.adobe.adobepass.accessenabler.api.callback.model.AdvancedStatus
import java.io.IOException

/**
 * IO failures reported by Adobe Pass, grouped by the status code they carry.
 */
sealed class AdobeIOException(message: String) : IOException(message) {
    /**
     * Catch-all for N500, N130, P100 and any id matched by no other pattern; fromStatus never
     * consults this class's own regex.
     */
    data class IgnoredException(val advancedStatus: AdvancedStatus) :
        AdobeIOException("${advancedStatus.id}: ${advancedStatus.message}") {
        @Suppress("MemberVisibilityCanBePrivate")
        companion object {
            /**
             * The getter compiles a new case-insensitive Regex on every access, and matches()
             * needs the whole id to match, so "N5000" would not count as N500.
             */
            val statusRegex get() = statusRegexString.toDefaultRegex()
            private const val statusRegexString = "(N500|N130|P100)"
        }
    }

    data class AdobeMessedUpException(val advancedStatus: AdvancedStatus) :
        AdobeIOException("${advancedStatus.id}: ${advancedStatus.message}") {
        @Suppress("MemberVisibilityCanBePrivate")
        companion object {
            val statusRegex get() = statusRegexString.toDefaultRegex()
            /**
             * CFG5\d\d covers CFG500 through CFG599 only; because the whole id must match, CFG5000
             * ends up as IgnoredException.
             */
            private const val statusRegexString = "(CFG5\\d\\d|R400|R401|REG500)"
        }
    }

    data class OutOfDateException(val advancedStatus: AdvancedStatus) :
        AdobeIOException("${advancedStatus.id}: ${advancedStatus.message}") {
        @Suppress("MemberVisibilityCanBePrivate")
        companion object {
            val statusRegex get() = statusRegexString.toDefaultRegex()
            private const val statusRegexString = "(CFG410)"
        }
    }

    data class RegisterException(val advancedStatus: AdvancedStatus) :
        AdobeIOException("${advancedStatus.id}: ${advancedStatus.message}") {
        @Suppress("MemberVisibilityCanBePrivate")
        companion object {
            val statusRegex get() = statusRegexString.toDefaultRegex()
            private const val statusRegexString = "(CFG400)"
        }
    }

    data class ProxyException(val advancedStatus: AdvancedStatus) :
        AdobeIOException("${advancedStatus.id}: ${advancedStatus.message}") {
        @Suppress("MemberVisibilityCanBePrivate")
        companion object {
            val statusRegex get() = statusRegexString.toDefaultRegex()
            private const val statusRegexString = "(SEC420)"
        }
    }

    data class NetworkException(val advancedStatus: AdvancedStatus) :
        AdobeIOException("${advancedStatus.id}: ${advancedStatus.message}") {
        @Suppress("MemberVisibilityCanBePrivate")
        companion object {
            val statusRegex get() = statusRegexString.toDefaultRegex()
            private const val statusRegexString = "(CFG404)"
        }
    }

    data class AuthorizeException(val advancedStatus: AdvancedStatus) :
        AdobeIOException("${advancedStatus.id}: ${advancedStatus.message}") {
        @Suppress("MemberVisibilityCanBePrivate")
        companion object {
            val statusRegex get() = statusRegexString.toDefaultRegex()
            /**
             * Under matches() the whole id must be Z followed only by digits: "Z100" and "z7"
             * match, while "Z1A" does not.
             */
            private const val statusRegexString = "^Z\\d*"
        }
    }

    companion object {
        /**
         * Patterns are tried top to bottom and the first match wins; an id matching none is
         * wrapped as IgnoredException instead of a more specific type.
         */
        fun fromStatus(status: AdvancedStatus): AdobeIOException {
            val id = status.id
            return when {
                AuthorizeException.statusRegex.matches(id) -> AuthorizeException(status)
                NetworkException.statusRegex.matches(id) -> NetworkException(status)
                ProxyException.statusRegex.matches(id) -> ProxyException(status)
                RegisterException.statusRegex.matches(id) -> RegisterException(status)
                OutOfDateException.statusRegex.matches(id) -> OutOfDateException(status)
                AdobeMessedUpException.statusRegex.matches(id) -> AdobeMessedUpException(status)
                else -> IgnoredException(status)
            }
        }

        /**
         * Every subclass regex is built here, so all status matching ignores case; for example
         * "cfg410" maps to OutOfDateException.
         */
        private fun String.toDefaultRegex() =
            Regex(this, RegexOption.IGNORE_CASE)
    }
}
