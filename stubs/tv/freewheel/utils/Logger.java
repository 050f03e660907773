// Stand-in for FreeWheel AdManager's Logger: writes to android.util.Log under "FreeWheel".
package tv.freewheel.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "FreeWheel";
    /** 3 would be verbose, which makes CTS requests ask for debug output; the stand-in logs at debug level. */
    private static final int LOG_LEVEL = 2;
    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public static int getLogLevel() {
        return LOG_LEVEL;
    }

    public void verbose(String message) {
        Log.v(TAG, name + ": " + message);
    }

    public void debug(String message) {
        Log.d(TAG, name + ": " + message);
    }

    public void warn(String message) {
        Log.w(TAG, name + ": " + message);
    }

    public void warn(String message, Throwable throwable) {
        Log.w(TAG, name + ": " + message, throwable);
    }

    public void error(String message) {
        Log.e(TAG, name + ": " + message);
    }
}
