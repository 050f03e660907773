// Stand-in for Adobe Mobile Core: logs the app's calls with their context data and keeps the configuration and identity shared states.
package com.adobe.marketing.mobile;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

/** The configuration comes from the asset ADBMobileConfig.json; the identity holds an id made once and kept on the device. */
public final class MobileCore {
    private static final String TAG = "AdobeMobileCore";
    private static final String CONFIG_ASSET = "ADBMobileConfig.json";
    private static final String PREFS = "adobe_mobile_core";
    private static final String PREF_ECID = "ecid";

    private static Application application;
    private static final Map<String, EventData> sharedStates = new LinkedHashMap<String, EventData>();

    private MobileCore() {
    }

    /** Loads the configuration and identity states for this application (once per application). */
    public static void setApplication(final Application app) {
        Log.d(TAG, "setApplication: " + app.getClass().getName());
        synchronized (MobileCore.class) {
            if (app == application) {
                return;
            }
            application = app;
        }
        setSharedState(ACPMediaConstants.Core.CONFIG_MODULE_NAME, readConfiguration(app));
        Map<String, Object> identity = new HashMap<String, Object>();
        identity.put(ACPMediaConstants.Identity.SHARED_STATE_MARKETING_VISITOR_ID, experienceCloudId(app));
        setSharedState(ACPMediaConstants.Identity.MODULE_NAME, identity);
    }

    /**
     * Only logs the context data, sorted by key; Mobile Core instead starts or resumes a Lifecycle
     * session.
     */
    public static void lifecycleStart(final Map<String, String> additionalContextData) {
        Log.d(TAG, "lifecycleStart: " + sorted(additionalContextData));
    }

    /**
     * Only logs the action and its context data, sorted by key; Mobile Core instead dispatches the
     * action as an event for Analytics to send.
     */
    public static void trackAction(final String action, final Map<String, String> contextData) {
        Log.d(TAG, "trackAction: " + action + " " + sorted(contextData));
    }

    /**
     * Only logs the state and its context data; Mobile Core instead dispatches a state event for
     * Analytics to send.
     */
    public static void trackState(final String state, final Map<String, String> contextData) {
        Log.d(TAG, "trackState: " + state + " " + sorted(contextData));
    }

    static synchronized Map<String, EventData> getSharedStates() {
        return new LinkedHashMap<String, EventData>(sharedStates);
    }

    private static void setSharedState(final String stateOwner, final Map<String, Object> state) {
        EventData data = new EventData(state);
        synchronized (MobileCore.class) {
            sharedStates.put(stateOwner, data);
        }
        Log.d(TAG, "shared state " + stateOwner + ": " + data);
        MediaExtension.sharedStateChanged(stateOwner, data);
    }

    private static Map<String, Object> readConfiguration(final Application app) {
        Map<String, Object> config = new HashMap<String, Object>();
        try (InputStream in = app.getAssets().open(CONFIG_ASSET)) {
            JSONObject json = new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, json.get(key));
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "no configuration read from assets/" + CONFIG_ASSET + ": " + e);
        }
        return config;
    }

    private static String experienceCloudId(final Application app) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
        String ecid = prefs.getString(PREF_ECID, null);
        if (ecid == null) {
            SecureRandom random = new SecureRandom();
            ecid = String.format("%019d%019d", random.nextLong() & Long.MAX_VALUE, random.nextLong() & Long.MAX_VALUE);
            prefs.edit().putString(PREF_ECID, ecid).apply();
        }
        return ecid;
    }

    private static Map<String, String> sorted(final Map<String, String> contextData) {
        return contextData == null ? null : new TreeMap<String, String>(contextData);
    }
}
