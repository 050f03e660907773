// Stand-in for Firebase Instance ID: an id (and push token) made once and kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final SharedPreferences preferences;

    private FirebaseInstanceId(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            Application app;
            try {
                app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No application context", e);
            }
            if (app == null) throw new IllegalStateException("No application context");
            instance = new FirebaseInstanceId(app.getSharedPreferences("com.google.firebase.iid", 0));
        }
        return instance;
    }

    public String getId() {
        return kept("id", 16);
    }

    /**
     * The token here is random text made on the device and kept in SharedPreferences, and the task
     * is already complete. The real call gets its token from the Firebase servers.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(getId(), kept("token", 48)));
    }

    private synchronized String kept(String key, int bytes) {
        String value = preferences.getString(key, null);
        if (value == null) {
            byte[] random = new byte[bytes];
            new SecureRandom().nextBytes(random);
            value = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }
}
