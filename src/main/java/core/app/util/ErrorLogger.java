/*
 * Writes exceptions and errors to the Android log at error level under one tag, each with its
 * stack trace.
 */
package core.app.util;

import android.util.Log;

public class ErrorLogger {
    private static final String TAG = "Forum";

    public static void logException(Exception ex) {
        Log.e(TAG, "Exception", ex);
    }

    public static void logError(Error error) {
        Log.e(TAG, "Error", error);
    }
}
