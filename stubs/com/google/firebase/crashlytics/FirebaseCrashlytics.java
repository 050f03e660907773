// Stand-in for Firebase Crashlytics: keeps and logs recorded exceptions; a crash is remembered for the next start.
package com.google.firebase.crashlytics;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;
    private final List<Throwable> recorded = new ArrayList<>();
    private boolean crashedBefore;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
            instance.watchCrashes();
        }
        return instance;
    }

    /**
     * Exceptions stay in memory and in the log here rather than being uploaded as non-fatal
     * reports. A null throwable is kept as well, where the real Crashlytics ignores a null.
     */
    public synchronized void recordException(Throwable throwable) {
        recorded.add(throwable);
        Log.w(TAG, "Recorded exception #" + recorded.size(), throwable);
    }

    public boolean didCrashOnPreviousExecution() {
        return crashedBefore;
    }

    /** Reads and clears the crash mark of the last run, and marks this run's uncaught exceptions. */
    private void watchCrashes() {
        SharedPreferences preferences;
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app == null) return;
            preferences = app.getSharedPreferences("com.google.firebase.crashlytics", 0);
        } catch (ReflectiveOperationException e) {
            return;
        }
        crashedBefore = preferences.getBoolean("crashed", false);
        preferences.edit().putBoolean("crashed", false).commit();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(TAG, "Crash", throwable);
            preferences.edit().putBoolean("crashed", true).commit();
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }
}
