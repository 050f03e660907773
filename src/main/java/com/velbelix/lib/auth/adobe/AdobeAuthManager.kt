/*
 * Turns the AccessEnabler SDK's callback-based API into suspend functions. Each suspend method
 * stores its continuation, either in its own field or, for authorization, in a map keyed by
 * resource id, and then calls the SDK. The SDK later reports back through the delegate, which
 * calls the matching on... method here. That method resumes the stored continuation and clears it.
 * One authentication-status callback can finish up to three pending calls at once; errors go to
 * exceptionChannel and resume nothing.
 */
package com.velbelix.lib.auth.adobe

import android.content.Context
import com.adobe.adobepass.accessenabler.api.AccessEnabler
import com.adobe.adobepass.accessenabler.models.Mvpd
import com.velbelix.sportsnet.R
import com.velbelix.lib.common.crypto.CryptoUtil
import com.velbelix.sportsnet.data.ProviderJson
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import java.util.Locale

/**
 * The context is only used while building the SDK instance and is not kept as a field.
 */
class AdobeAuthManager(
    context: Context,
    val cryptoUtil: Deferred<CryptoUtil>,
    val deps: AdobeAuthManagerDeps
) {
    companion object {
        private const val REQUESTER_ID = "TWCSPORTSNET"
        const val DEFAULT_RESOURCE_ID = "TWCSPORTSNET"
    }

    /**
     * Stays null until setListener is called, so cancellations reported before then are dropped by
     * the safe call.
     */
    private var listener: AdobeAuthManagerListener? = null

    /** Open channel for being notified about various failures */
    val exceptionChannel = BroadcastChannel<Exception>(1)

    /**
     * Created once per manager, and the apply block registers the delegate right away. SDK
     * callbacks therefore reach the on... methods below as soon as the first request is made.
     */
    private val accessEnabler = AccessEnabler.Factory.getInstance(
        context,
        context.resources.getString(R.string.software_statement),
        "com.spectrumsportsnet"
    ).apply {
        // set accessEnabler delegates to self
        AccessEnabler.setDelegate(AdobeAccessEnablerDelegate(this@AdobeAuthManager) {
            // Runs when the delegate reports that the user cancelled authentication.
            listener?.onAuthCancel()
        })
    }

    private var isRegisteredMutable = false

    fun setListener(listener: AdobeAuthManagerListener) {
        this.listener = listener
    }

    // region <Coroutine Storage>

    private var registerAppContinuation: Continuation<Boolean>? = null
    private var isAuthenticatedContinuation: Continuation<Boolean>? = null
    private var requestAuthenticationContinuation: Continuation<AuthenticationResult>? = null
    private var selectProviderContinuation: Continuation<Boolean>? = null
    private var getSelectedProviderContinuation: Continuation<ProviderJson?>? = null
    /**
     * Keyed by resource id so requests for different resources can wait at the same time.
     * getAuthorized and isAuthorized share this map, so for the same resource the later call
     * replaces the earlier continuation.
     */
    private var authorizationContinuationMutableMap = mutableMapOf<String, Continuation<String?>?>()
    private var getPreauthorizedResourcesContinuation: Continuation<List<String>?>? = null
    private var getUserIdContinuation: Continuation<String>? = null
    private var getUserHbaStatusContinuation: Continuation<Boolean>? = null
    private var getUserHouseholdIdContinuation: Continuation<String?>? = null
    private var getUserUpstreamIdContinuation: Continuation<String?>? = null
    private var getUserZipContinuation: Continuation<String?>? = null

    // endregion </Coroutine Storage>

    // region <Auth Configuration/State>

    // region <Authentication>

    /** Has the requestor been registered */
    fun isRegistered() = isRegisteredMutable

    /**
     * Sets the requester using [AccessEnabler.setRequestor].
     */
    suspend fun registerApp(): Boolean = suspendCancellableCoroutine { cont ->
        registerAppContinuation = cont
         // The outcome arrives in onAppRegisterUpdated.
         accessEnabler.setRequestor(REQUESTER_ID)
    }

    /**
     * Use to check if we're already authenticated before running the
     * authentication flow using [AccessEnabler.checkAuthentication]
     */
    suspend fun isAuthenticated(): Boolean = suspendCancellableCoroutine { cont ->
        this.isAuthenticatedContinuation = cont
        // Resumed by onIsAuthenticatedUpdated.
        accessEnabler.checkAuthentication()
    }

    /**
     * Generalized pipeline for getting provider authentication, uses
     * [AccessEnabler.getAuthentication]
     */
    suspend fun requestAuthentication(): AuthenticationResult = suspendCancellableCoroutine { cont ->
        this.requestAuthenticationContinuation = cont
         // Resumed by whichever the SDK calls first: onIsAuthenticatedUpdated (Success or Failure)
         // or onRequestShowProviders (the provider list). Whichever comes second finds the field
         // already null.
         accessEnabler.getAuthentication()
    }

    /**
     * Passes the id of the selected provider to [AccessEnabler.setSelectedProvider].
     * Returns the resulting authentication status.
     */
    suspend fun selectProvider(selectedProvider: ProviderJson?): Boolean = suspendCancellableCoroutine { cont ->
        this.selectProviderContinuation = cont
        // A null selectedProvider passes a null id. The result comes back as an authentication
        // status in onIsAuthenticatedUpdated.
        accessEnabler.setSelectedProvider(selectedProvider?.id)
    }

    /**
     * Gets the currently selected provider via [AccessEnabler.getSelectedProvider],
     * matched against the provider list from [deps].
     */
    suspend fun getSelectedProvider(): ProviderJson? = suspendCancellableCoroutine { cont ->
        this.getSelectedProviderContinuation = cont
        // Resumed by onGetSelectedProviderResult, which maps the SDK's provider onto the deps
        // list.
        accessEnabler.getSelectedProvider()
    }

    /**
     * Clears login information with the provider
     */
    fun logout() {
        accessEnabler.logout()
    }

    // endregion </Authentication>

    // region <Authorization>

    /**
     * Obtain encoded authorization on resourceId if the user is authorized
     * to view it.
     */
    suspend fun getAuthorized(resourceId: String = DEFAULT_RESOURCE_ID): String? = suspendCancellableCoroutine { cont ->
        authorizationContinuationMutableMap[resourceId] = cont
        // The token comes back through onIsAuthorized, matched on this same resourceId.
        accessEnabler.getAuthorization(resourceId)
    }

    /**
     * Obtain encoded authorization on resourceId if the user is authorized
     * to view it, using [AccessEnabler.checkAuthorization].
     */
    suspend fun isAuthorized(resourceId: String = DEFAULT_RESOURCE_ID): String? = suspendCancellableCoroutine { cont ->
        authorizationContinuationMutableMap[resourceId] = cont
        // Shares both the map and the callback with getAuthorized; only the SDK call differs.
        accessEnabler.checkAuthorization(resourceId)
    }

    /**
     * Get the intersection of resources which the user is already authorized
     * to view and the list of resources provided in the call
     */
    suspend fun getPreauthorizedResources(resourcesToCheck: List<String>) = suspendCancellableCoroutine<List<String>?> { cont ->
        getPreauthorizedResourcesContinuation = cont
        // The list is copied into a new ArrayList before it is handed to the SDK.
        accessEnabler.checkPreauthorizedResources(ArrayList(resourcesToCheck))
    }

    // endregion </Authorization>

    // region <User Metadata>

    suspend fun getUserId(): String = suspendCancellableCoroutine { cont ->
        this.getUserIdContinuation = cont
        // All metadata requests share getMetadata, and onUserMetadata tells the replies apart by
        // UserMetadataType.
        accessEnabler.getMetadata(UserMetadataType.USER_ID.toMetadataKey())
    }

    suspend fun getUserHbaStatus(): Boolean = suspendCancellableCoroutine { cont ->
        getUserHbaStatusContinuation = cont
        accessEnabler.getMetadata(UserMetadataType.HBA_STATUS.toMetadataKey())

    }

    suspend fun getUserHouseholdId(): String? = suspendCancellableCoroutine { cont ->
        getUserHouseholdIdContinuation = cont
        accessEnabler.getMetadata(UserMetadataType.HOUSEHOLD_ID.toMetadataKey())
    }

    suspend fun getUserUpstreamId(): String? = suspendCancellableCoroutine { cont ->
        getUserUpstreamIdContinuation = cont
        accessEnabler.getMetadata(UserMetadataType.UPSTREAM_ID.toMetadataKey())
    }

    suspend fun getUserZip(selectedProvider: ProviderJson): String {
        val realZipProviderList = deps.realZipProvidersProvider().map { it.lowercase(Locale.US) }
        val fakeZipProviderList = deps.fakeZipProvidersProvider().map { it.lowercase(Locale.US) }
        // Both sides are lowercased with Locale.US, so a provider id "ABC" matches a list entry
        // "abc". Providers on the fake list get this fixed value without any SDK call.
        if (fakeZipProviderList.contains(selectedProvider.id.lowercase(Locale.US))) return "90021"
        // A provider on neither list is only logged, and its zip is still requested from the SDK.
        if (!realZipProviderList.contains(selectedProvider.id.lowercase(Locale.US))) Timber.d("Provider not in zip provider list.")

        // The continuation holds a String?, so the Elvis operator makes the returned value
        // non-null.
        return suspendCancellableCoroutine { cont ->
            getUserZipContinuation = cont
            accessEnabler.getMetadata(UserMetadataType.ZIP.toMetadataKey())
        } ?: ""
    }

    // endregion </User Metadata>

    // endregion </Auth Configuration/State>

    // region <AccessEnablerDelegate Methods>

    fun onAppRegisterUpdated(isRequesterSet: Boolean) {
        // The field is cleared after resuming, so a repeated callback does nothing.
        registerAppContinuation?.resume(isRequesterSet)
        registerAppContinuation = null
    }

    fun onIsAuthenticatedUpdated(isAuthenticated: Boolean) {
        isAuthenticatedContinuation?.resume(isAuthenticated)
        isAuthenticatedContinuation = null

        // The SDK reports the result of a provider selection as an authentication status, so a
        // pending selectProvider is finished here as well.
        selectProviderContinuation?.resume(isAuthenticated)
        selectProviderContinuation = null

        // For example, isAuthenticated = true resumes a pending requestAuthentication with
        // Success, and false resumes it with Failure.
        requestAuthenticationContinuation?.resume(if (isAuthenticated) { AuthenticationResult.Success } else { AuthenticationResult.Failure })
        requestAuthenticationContinuation = null
    }

    fun onRequestShowProviders(providers: List<Mvpd>) {
        val backendProviders = deps.mvpdsProvider()
        // Ids are lowercased on both sides for matching. A backend provider "Abc" that is enabled
        // is kept when the SDK offers "abc"; a disabled provider is dropped even if the SDK offers
        // it.
        val mvpdIds = providers.map { it.id.lowercase(Locale.US) }
        requestAuthenticationContinuation?.resume(
            // Keep only the enabled backend providers that the SDK also offers
            AuthenticationResult.RequestShowProviders(
                backendProviders
                    .filter { it.enabled }
                    .filter { provider -> provider.id.lowercase(Locale.US) in mvpdIds }
            )
        )
        requestAuthenticationContinuation = null
    }

    fun onGetSelectedProviderResult(provider: Mvpd?) {
        val providerJsonProvider = provider?.let {
            try {
                // first throws NoSuchElementException when nothing matches, and that is caught
                // below to give null. The id comparison ignores case.
                deps.mvpdsProvider().first { p -> p.id.equals(provider.id, true) }
            } catch (e: NoSuchElementException) {
                Timber.e("Could not find selected provider in firebase provided provider list")
                null
            }
        }
        // Resumes with null both when the SDK reported no provider and when the lookup failed.
        getSelectedProviderContinuation?.resume(providerJsonProvider)
        getSelectedProviderContinuation = null
    }

    fun onIsAuthorized(resourceId: String, token: String?) {
        // remove returns the continuation and deletes its entry in one step. A resource id with no
        // pending request returns null, so nothing is resumed.
        authorizationContinuationMutableMap.remove(resourceId)?.resume(token)
    }

    fun onPreauthorizedResources(authorizedResources: List<String>?) {
        getPreauthorizedResourcesContinuation?.resume(authorizedResources)
        // Cleared so that only one resume happens per request.
        getPreauthorizedResourcesContinuation = null
    }

    fun onUserMetadata(userMetadata: UserMetadata) {
        // Every metadata value is logged as received.
        Timber.d("User ${userMetadata.metadataType}: ${userMetadata.metadata}")

        when (userMetadata.metadataType) {
            UserMetadataType.USER_ID -> {
                // A null value becomes "" because getUserId returns a non-null String.
                getUserIdContinuation?.resume(userMetadata.metadata ?: "")
                getUserIdContinuation = null
            }
            UserMetadataType.HBA_STATUS -> {
                // Only "true", in any case, gives true; null or any other value, such as "yes",
                // gives false.
                getUserHbaStatusContinuation?.resume(userMetadata.metadata.equals("true", ignoreCase = true))
                getUserHbaStatusContinuation = null
            }
            UserMetadataType.HOUSEHOLD_ID -> {
                // Household and upstream ids pass null through unchanged, matching their nullable
                // return types.
                getUserHouseholdIdContinuation?.resume(userMetadata.metadata)
                getUserHouseholdIdContinuation = null
            }
            UserMetadataType.UPSTREAM_ID -> {
                getUserUpstreamIdContinuation?.resume(userMetadata.metadata)
                getUserUpstreamIdContinuation = null
            }
            UserMetadataType.ZIP -> {
                // A null zip becomes "", the same as the Elvis fallback in getUserZip.
                getUserZipContinuation?.resume(userMetadata.metadata ?: "")
                getUserZipContinuation = null
            }
        }
    }

    fun onAccessEnablerError(e: AdobeIOException) {
        // No continuation is resumed here, so a suspend call waiting on the failed request keeps
        // waiting. Failures reach callers only through subscribers to exceptionChannel.
        exceptionChannel.trySendBlocking(e)
    }

    // endregion </AccessEnablerDelegate Methods>
}
