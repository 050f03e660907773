// Stand-in for Adobe Pass AccessEnabler (sign-in with a TV provider): providers, sign-in, tokens and user metadata
// come from the settings file stubs/data/accessenabler.json (or -Daccessenabler.settings); answers go to the delegate.
package com.adobe.adobepass.accessenabler.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.adobe.adobepass.accessenabler.api.callback.model.AdvancedStatus;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccessEnabler {
    public static final int ACCESS_ENABLER_STATUS_ERROR = 0;
    public static final int ACCESS_ENABLER_STATUS_SUCCESS = 1;
    public static final String USER_NOT_AUTHENTICATED_ERROR = "User Not Authenticated Error";
    public static final String PROVIDER_NOT_SELECTED_ERROR = "Provider not Selected Error";
    public static final String USER_NOT_AUTHORIZED_ERROR = "User Not Authorized Error";
    public static final String SETTINGS_PROPERTY = "accessenabler.settings";
    private static final String TAG = "AccessEnabler";
    private static AccessEnabler instance;

    /** Callbacks arrive in order on the SDK's own thread, as the real SDK answers off the caller's thread. */
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AccessEnabler");
        thread.setDaemon(true);
        return thread;
    });
    private final String softwareStatement;
    private final String requestorId;
    private final Map<String, Provider> providers = new LinkedHashMap<>();
    private AccessEnablerDelegate delegate;
    private Provider selected;

    public static class Factory {
        public static synchronized AccessEnabler getInstance(Context context, String softwareStatement, String redirectUri) {
            if (instance == null) instance = new AccessEnabler(softwareStatement);
            return instance;
        }
    }

    /** Sets the delegate of the process's AccessEnabler. */
    public static void setDelegate(AccessEnablerDelegate delegate) {
        instance.delegate = delegate;
    }

    private AccessEnabler(String softwareStatement) {
        this.softwareStatement = softwareStatement;
        String path = System.getProperty(SETTINGS_PROPERTY, "stubs/data/accessenabler.json");
        try {
            JSONObject settings = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            requestorId = settings.getString("requestorId");
            JSONArray list = settings.getJSONArray("providers");
            for (int i = 0; i < list.length(); i++) {
                Provider provider = new Provider(list.getJSONObject(i));
                providers.put(provider.mvpd.getId(), provider);
            }
            Provider signedIn = providers.get(settings.optString("selectedProvider"));
            selected = signedIn != null && signedIn.signsIn ? signedIn : null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read AccessEnabler settings " + path, e);
        }
    }

    public void setRequestor(String requestorId) {
        run(d -> {
            if (this.requestorId.equals(requestorId)) {
                d.setRequestorComplete(ACCESS_ENABLER_STATUS_SUCCESS);
            } else {
                d.status(new AdvancedStatus("CFG400", "Unknown requestor " + requestorId));
                d.setRequestorComplete(ACCESS_ENABLER_STATUS_ERROR);
            }
        });
    }

    public void checkAuthentication() {
        run(d -> reportAuthentication(d, USER_NOT_AUTHENTICATED_ERROR));
    }

    public void getAuthentication() {
        run(d -> {
            if (selected != null) {
                d.setAuthenticationStatus(ACCESS_ENABLER_STATUS_SUCCESS, null);
            } else {
                ArrayList<Mvpd> mvpds = new ArrayList<>();
                for (Provider provider : providers.values()) mvpds.add(provider.mvpd);
                d.displayProviderDialog(mvpds);
            }
        });
    }

    /** Signs in with the provider when its settings say it signs in; null cancels the sign-in. */
    public void setSelectedProvider(String providerId) {
        run(d -> {
            Provider provider = providerId == null ? null : providers.get(providerId);
            selected = provider != null && provider.signsIn ? provider : null;
            Log.i(TAG, "Provider " + providerId + (selected != null ? " signed in" : " not signed in"));
            reportAuthentication(d, providerId == null ? PROVIDER_NOT_SELECTED_ERROR : USER_NOT_AUTHENTICATED_ERROR);
        });
    }

    public void getSelectedProvider() {
        run(d -> d.selectedProvider(selected != null ? selected.mvpd : null));
    }

    public void logout() {
        run(d -> {
            selected = null;
            reportAuthentication(d, USER_NOT_AUTHENTICATED_ERROR);
        });
    }

    public void getAuthorization(String resourceId) {
        checkAuthorization(resourceId);
    }

    public void checkAuthorization(String resourceId) {
        run(d -> {
            if (selected == null) {
                d.tokenRequestFailed(resourceId, USER_NOT_AUTHENTICATED_ERROR, "No provider signed in");
            } else if (selected.tokens.containsKey(resourceId)) {
                d.setToken(selected.tokens.get(resourceId), resourceId);
            } else {
                d.tokenRequestFailed(resourceId, USER_NOT_AUTHORIZED_ERROR, selected.mvpd.getId() + " does not grant " + resourceId);
            }
        });
    }

    public void checkPreauthorizedResources(ArrayList<String> resources) {
        run(d -> {
            ArrayList<String> authorized = new ArrayList<>();
            for (String resource : resources) {
                if (selected != null && selected.tokens.containsKey(resource)) authorized.add(resource);
            }
            d.preauthorizedResources(authorized);
        });
    }

    public void getMetadata(MetadataKey key) {
        run(d -> {
            String value = selected != null ? selected.metadata.get(key.getArgument("user_metadata_name")) : null;
            d.setMetadataStatus(key, value != null ? encrypt(value) : null);
        });
    }

    private void reportAuthentication(AccessEnablerDelegate d, String errorCode) {
        if (selected != null) {
            d.setAuthenticationStatus(ACCESS_ENABLER_STATUS_SUCCESS, null);
        } else {
            d.setAuthenticationStatus(ACCESS_ENABLER_STATUS_ERROR, errorCode);
        }
    }

    /** AES-GCM with a key derived from the software statement; Base64 of IV followed by ciphertext. */
    private String encrypt(String value) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(softwareStatement.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private interface Callback {
        void call(AccessEnablerDelegate delegate) throws Exception;
    }

    private void run(Callback callback) {
        callbacks.execute(() -> {
            try {
                callback.call(delegate);
            } catch (Exception e) {
                Log.e(TAG, "Callback failed", e);
            }
        });
    }

    private static class Provider {
        final Mvpd mvpd;
        final boolean signsIn;
        final Map<String, String> tokens;
        final Map<String, String> metadata;

        Provider(JSONObject json) throws Exception {
            mvpd = new Mvpd(json.getString("id"));
            signsIn = json.optBoolean("signsIn", true);
            tokens = strings(json.optJSONObject("tokens"));
            metadata = strings(json.optJSONObject("metadata"));
        }

        private static Map<String, String> strings(JSONObject json) throws Exception {
            Map<String, String> map = new LinkedHashMap<>();
            if (json == null) return map;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }
    }
}
