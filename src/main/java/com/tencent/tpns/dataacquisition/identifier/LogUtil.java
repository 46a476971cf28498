/*
 * Static logging helpers that write to the Android log under one fixed tag, plus a permission
 * check. Error output is always written, while info and warn output depend on a static switch.
 */
package com.tencent.tpns.dataacquisition.identifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class LogUtil {
    /**
     * Gates only logInfo and logWarn. It starts true and nothing in this class changes it, so
     * error logging never depends on it.
     */
    private static boolean enabled = true;

    public LogUtil() {
    }

    public static void logError(Object info) {
        // Concatenating with an empty string turns a null argument into the text "null" instead of
        // throwing.
        Log.e("TPush-DataAcq", "" + info);
    }

    public static void logErrorWithCause(String info, Throwable e) {
        Log.e("TPush-DataAcq", "" + info, e);
    }

    /**
     * A null context or any exception yields false.
     */
    public static boolean checkPermission2(Context context, String permission) {
        try {
            if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Throwable t) {
            logErrorWithCause("checkPermission error", t);
        }
        return false;
    }

    public static void logInfo(Object info) {
        if (enabled) {
            Log.i("TPush-DataAcq", "" + info);
        }
    }

    public static void logWarn(Object info) {
        if (enabled) {
            Log.w("TPush-DataAcq", "" + info);
        }
    }
}
