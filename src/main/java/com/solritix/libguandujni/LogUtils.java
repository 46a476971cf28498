/*
 * Forwards debug, error and warning lines to android.util.Log under the caller's tag.
 */
package com.solritix.libguandujni;

import android.util.Log;

/**
 * The library's log, to Android's log.
 */
public class LogUtils {

	public static void d(String tag, String msg) {
		// The concatenation turns a null msg into the text "null" before it reaches Log.
		Log.d(tag, "" + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, "" + msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, "" + msg);
	}
}
