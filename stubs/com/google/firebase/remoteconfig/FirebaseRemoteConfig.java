// Stand-in for Firebase Remote Config: values from the JSON file named by -Dfirebase.remoteconfig.values, else the app's own defaults.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_REMOTE = 2;
    public static final String VALUES_FILE_PROPERTY = "firebase.remoteconfig.values";
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> values = new HashMap<>();
    private String loadedPath;

    /** The values file is read at first use, and again whenever the setting names another file. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        if (instance.loadedPath == null || !instance.loadedPath.equals(System.getProperty(VALUES_FILE_PROPERTY, ""))) {
            instance.load();
        }
        return instance;
    }

    /** Reads the values file again; completes with true when it held values. */
    public Task<Boolean> fetchAndActivate() {
        // Only the local file is read again. The real call fetches from the Remote Config server
        // and completes with true only when it activated newly fetched values, not whenever any
        // values exist.
        load();
        return Tasks.forResult(!values.isEmpty());
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = values.get(key);
        return value != null
                ? new FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE)
                : new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    private synchronized void load() {
        String path = System.getProperty(VALUES_FILE_PROPERTY, "");
        loadedPath = path;
        Map<String, String> loaded = new HashMap<>();
        if (!path.isEmpty()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    loaded.put(key, json.get(key).toString());
                }
                Log.i(TAG, "Loaded " + loaded.size() + " values from " + path);
            } catch (Exception e) {
                Log.e(TAG, "Cannot read values file " + path, e);
            }
        }
        values = loaded;
    }
}
