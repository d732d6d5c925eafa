/*
 * Static entry point: every message goes out under one fixed tag.
 */
package log;

import android.util.Log;

/** Reports messages to the platform log at error level. */
public final class Logger {
    private static final String TAG = "eggclick";

    public static void report(String message) {
        Log.e(TAG, message);
    }
}
