/*
 * Bridges the callback-style AccessEnabler SDK to AdobeAuthManager by turning each callback into
 * one manager call. Status ints become a boolean that is true only for
 * ACCESS_ENABLER_STATUS_SUCCESS. A failed token request becomes a null token for its resource, and
 * advanced statuses become AdobeIOException errors.
 */
package com.velbelix.lib.auth.adobe

import com.adobe.adobepass.accessenabler.api.AccessEnabler
import com.adobe.adobepass.accessenabler.api.AccessEnablerDelegate
import com.adobe.adobepass.accessenabler.api.callback.model.AdvancedStatus
import com.adobe.adobepass.accessenabler.models.MetadataKey
import com.adobe.adobepass.accessenabler.models.Mvpd
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Forwards the AccessEnabler callbacks to [manager], which resumes the request waiting for each.
 * A sign-in cancelled by clearing the selected provider also calls [onAuthCancel].
 */
class AdobeAccessEnablerDelegate(
    private val manager: AdobeAuthManager,
    private val onAuthCancel: () -> Unit
) : AccessEnablerDelegate {

    override fun setRequestorComplete(status: Int) {
        manager.onAppRegisterUpdated(status == AccessEnabler.ACCESS_ENABLER_STATUS_SUCCESS)
    }

    override fun setAuthenticationStatus(status: Int, errorCode: String?) {
        Timber.d("Authentication status $status ${errorCode.orEmpty()}")
        // onAuthCancel runs before the manager gets the failed status, so cancellation handling
        // happens first.
        if (errorCode == AccessEnabler.PROVIDER_NOT_SELECTED_ERROR) onAuthCancel()
        manager.onIsAuthenticatedUpdated(status == AccessEnabler.ACCESS_ENABLER_STATUS_SUCCESS)
    }

    override fun displayProviderDialog(mvpds: ArrayList<Mvpd>) {
        manager.onRequestShowProviders(mvpds)
    }

    override fun selectedProvider(mvpd: Mvpd?) {
        manager.onGetSelectedProviderResult(mvpd)
    }

    override fun setToken(token: String, resourceId: String) {
        manager.onIsAuthorized(resourceId, token)
    }

    override fun tokenRequestFailed(resourceId: String, errorCode: String?, errorDescription: String?) {
        Timber.w("Authorization of $resourceId failed: $errorCode $errorDescription")
        // A null token tells the manager the resource was not authorized; the error code and
        // description reach only the log.
        manager.onIsAuthorized(resourceId, null)
    }

    override fun preauthorizedResources(resources: ArrayList<String>?) {
        manager.onPreauthorizedResources(resources)
    }

    /** A missing value stays null; a present one is decrypted with the manager's CryptoUtil. */
    override fun setMetadataStatus(key: MetadataKey, encryptedValue: String?) {
        // runBlocking waits for the manager's CryptoUtil on the thread the SDK calls back on; the
        // wait is skipped when there is no value to decrypt.
        val cryptoUtil = encryptedValue?.let { runBlocking { manager.cryptoUtil.await() } }
        // The metadata name comes from the key's "user_metadata_name" argument.
        manager.onUserMetadata(
            UserMetadata.fromPayload(key.getArgument("user_metadata_name"), encryptedValue, cryptoUtil)
        )
    }

    override fun status(status: AdvancedStatus) {
        manager.onAccessEnablerError(AdobeIOException.fromStatus(status))
    }
}
