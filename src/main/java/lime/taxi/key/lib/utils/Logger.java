/*
 * A shared logger that sends every message to android.util.Log under one fixed tag; callers use
 * the single instance returned by getInstance.
 */
package lime.taxi.key.lib.utils;

import android.util.Log;

/**
 * App-wide log writer on top of android.util.Log.
 */
public class Logger {
    private static final String TAG = "taxi";
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    /**
     * Writes msg as a debug line when debug is true, else as an info line.
     */
    public void log(boolean debug, String msg) {
        if (debug) {
            Log.d(TAG, msg);
        } else {
            Log.i(TAG, msg);
        }
    }

    /**
     * Always writes at debug level, unlike log(false, ...), which writes at info level.
     */
    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }
}
