/*
 * Gathers static helpers for the login flow. They convert dp to pixels with a density scale stored
 * by initDensity, look up an installed app that exposes a given activity, read the client id from
 * the host app's manifest meta-data, and post work to the main-thread handler held by
 * LoginActivity. Loading the class also creates and starts the worker thread networkQueue.
 */
package im.potato.potato_sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import im.potato.potato_sdk.LoginActivity;
import im.potato.potato_sdk.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppUtils {
    /**
     * Stays 1.0 until initDensity runs, so until then one dp maps to one pixel.
     */
    private static float scale = 1.0f;
    public static WorkerThread networkQueue = new WorkerThread("netQueue");

    public static int dpToPx(float dp) {
        if (dp == 0) {
            return 0;
        }
        // Rounds up, so 1.3 dp at scale 2.0 gives ceil(2.6) = 3 px. Negative values round toward
        // zero, so -1.3 gives -2.
        return (int) Math.ceil(scale * dp);
    }

    /**
     * Returns the package and activity name of the first installed package whose activity
     * resolves, or null when there is none.
     */
    public static List<String> findPotatoApp(Context ctx) {
        List<PackageInfo> list = ctx.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : list) {
            // Only the two listed package names match, and the first one in the installed list
            // whose activity resolves is returned.
            if ("org.potato.messenger".equals(info.packageName) || "org.potato.messenger.beta".equals(info.packageName)) {
                PackageManager pm = ctx.getPackageManager();
                Intent intent = new Intent();
                intent.setClassName(info.packageName, "org.potato.ui.SdkOAuthActivity");
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                // An installed package without this activity is skipped for the other package.
                if(resolveInfo == null){
                    continue;
                }

                List<String> stringList = new ArrayList<>();
                stringList.add(info.packageName);
                stringList.add("org.potato.ui.SdkOAuthActivity");
                return  stringList;
            }
        }
        return null;

    }

    public static Map<String, String> readClientIdFromMetaData(Activity context) {
        try {
            ApplicationInfo potatoAppInfo = context.getApplication().getPackageManager().getApplicationInfo(context.getApplication().getPackageName(), PackageManager.GET_META_DATA);
            // A manifest without meta-data leaves metaData null, and the resulting exception is
            // caught below, which returns null.
            String clientId = potatoAppInfo.metaData.getString("PotatoClientID");
            // An empty or missing id also yields null, so callers get null on every failure and a
            // one-entry map otherwise.
            if (!TextUtils.isEmpty(clientId)) {
                Map<String, String> info = new HashMap<>();
                info.put("PotatoClientID", clientId);
                return info;
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.log("getMetaData error:" + e.getMessage());
            return null;
        }
    }

    public static void postToMain(Runnable runnable) {
        LoginActivity.mainHandler.post(runnable);
    }

    private static void postToMainDelayed(Runnable runnable, long delayMillis) {
        LoginActivity.mainHandler.post(runnable);
    }

    public static void initDensity(Context context) {
        // Must run before layout parameters are built, because it stores the display density that
        // dpToPx multiplies by.
        scale = context.getResources().getDisplayMetrics().density;
    }

    private static void removeFromMain(Runnable runnable) {
        LoginActivity.mainHandler.removeCallbacks(runnable);
    }
}
