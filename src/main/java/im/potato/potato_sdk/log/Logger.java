/*
 * Writes the SDK's messages to android.util.Log under one fixed tag.
 */
package im.potato.potato_sdk.log;

import android.util.Log;

/**
 * The SDK's log, to Android's log.
 */
public final class Logger {
    private static final String TAG = "PotatoSdk";

    public static void log(String message) {
        Log.i(TAG, "" + message);
    }

    public static void debug(String message) {
        Log.d(TAG, "" + message);
    }

    public static void logException(Throwable e) {
        // The stack trace is attached; a null message is logged as the text "null".
        Log.e(TAG, "" + e.getMessage(), e);
    }
}
