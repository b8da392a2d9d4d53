/*
 * Writes each reported message to the warning log with a fixed prefix.
 */
package lime.taxi.key.lib.service;

import android.util.Log;

/**
 * Collects errors the user was shown; this build logs them.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public void report(String message) {
        Log.w(TAG, "reported error: " + message);
    }
}
