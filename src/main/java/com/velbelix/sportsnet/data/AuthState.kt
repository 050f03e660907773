/*
 * Models sign-in as a sealed hierarchy: not logged in, pending (optionally with a provider list
 * and a soft-login flag), or logged in. A logged-in state carries provider data and a separate
 * nested authorization state. The helper functions reduce these nested states to booleans, looking
 * through LoggedIn into its AuthorizeState where needed.
 */
package com.velbelix.sportsnet.data

sealed class AuthState {
    object NotLoggedIn : AuthState()
    data class Pending(
        val mvpdList: List<ProviderJson>? = null,
        val isSoftLogin: Boolean = false
    ) : AuthState()

    data class LoggedIn(
        val loggedInData: LoggedInData,
        val authorizeState: AuthorizeState
    ) : AuthState() {
        data class LoggedInData(
            val provider: ProviderJson,
            val zipCode: String,
            val householdId: String?,
            val upstreamId: String?,
            val userId: String?,
            val isAtHome: Boolean
        ) {
            /**
             * Returns householdId if it is non-blank, otherwise upstreamId if it is non-blank,
             * otherwise userId as is, which may itself be null or blank. For example, householdId
             * "" and upstreamId "u1" give "u1".
             */
            fun getHouseholdIdWithFallbacks(): String? =
                when {
                    !householdId.isNullOrBlank() -> householdId
                    !upstreamId.isNullOrBlank() -> upstreamId
                    else -> userId
                }
        }
    }

    sealed class AuthorizeState {
        data class Pending(val wasPreviouslyAuthorized: Boolean = false, val isSoftLogin: Boolean = false) : AuthorizeState()
        object PreSuccess : AuthorizeState()
        data class Success(val token: String) : AuthorizeState()
        object Failure : AuthorizeState()

        fun isPending(): Boolean = this is Pending
        /**
         * True only for a pending authorization whose wasPreviouslyAuthorized flag is set.
         */
        fun isValidating(): Boolean = this is Pending && this.wasPreviouslyAuthorized
    }

    /**
     * True for a soft-login Pending, or for a LoggedIn whose authorization is a soft-login
     * Pending; false in all other cases.
     */
    fun isPendingSoftLogin(): Boolean {
        if (this is Pending && this.isSoftLogin) {
            return true
        } else if (this is LoggedIn) {
            this.authorizeState.let { authorizeState ->
                if (authorizeState is AuthorizeState.Pending && authorizeState.isSoftLogin) return true
            }
        }

        return false
    }

    fun isLoggedIn(): Boolean = this is LoggedIn
    /**
     * The safe cast yields null for NotLoggedIn and Pending, so only LoggedIn with Success is
     * authorized.
     */
    fun isAuthorized(): Boolean = (this as? LoggedIn)?.authorizeState is AuthorizeState.Success
    /**
     * This is also true whenever the user is not logged in at all.
     */
    fun isNotAuthorized(): Boolean = !isAuthorized()
    fun isPreAuthorized(): Boolean = (this as? LoggedIn)?.authorizeState is AuthorizeState.PreSuccess

    /**
     * True both while logging in and while a logged-in user's authorization is still pending.
     */
    fun isPending(): Boolean = this is Pending || (this as? LoggedIn)?.authorizeState?.isPending() == true
    fun isNotPending(): Boolean = !isPending()

    val didAuthorizeFail: Boolean get() = (this as? LoggedIn)?.authorizeState is AuthorizeState.Failure
}
