// Stand-in for Adobe Pass AccessEnabler's delegate: the callbacks through which the SDK answers its calls.
package com.adobe.adobepass.accessenabler.api;

import com.adobe.adobepass.accessenabler.api.callback.model.AdvancedStatus;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import java.util.ArrayList;

public interface AccessEnablerDelegate {
    /** Answers setRequestor with ACCESS_ENABLER_STATUS_SUCCESS or _ERROR. */
    void setRequestorComplete(int status);

    /** Answers checkAuthentication, getAuthentication, setSelectedProvider and logout; errorCode is null on success. */
    void setAuthenticationStatus(int status, String errorCode);

    /** Answers getAuthentication when no one is signed in: the providers to pick from. */
    void displayProviderDialog(ArrayList<Mvpd> mvpds);

    /** Answers getSelectedProvider; null when none is selected. */
    void selectedProvider(Mvpd mvpd);

    /** Answers getAuthorization and checkAuthorization when the user may watch the resource. */
    void setToken(String token, String resourceId);

    /** Answers getAuthorization and checkAuthorization when the user may not watch the resource. */
    void tokenRequestFailed(String resourceId, String errorCode, String errorDescription);

    /** Answers checkPreauthorizedResources with the resources the user may watch. */
    void preauthorizedResources(ArrayList<String> resources);

    /** Answers getMetadata with the encrypted value, or null when the user has none. */
    void setMetadataStatus(MetadataKey key, String encryptedValue);

    /** Reports a failure. */
    void status(AdvancedStatus status);
}
