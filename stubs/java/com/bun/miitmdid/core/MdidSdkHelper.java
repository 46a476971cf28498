/*
 * Stand-in for the MSA device identity SDK (a device identity service, not rebuilt here). The
 * device's OAID is made once and kept in the app's preferences; InitSdk answers the listener with
 * it from a thread of its own, as the SDK does, or with no support before JLibrary.InitEntry.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MdidSdkHelper {

    public static int InitSdk(final Context context, boolean isLogOn, final IIdentifierListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (JLibrary.context == null) {
                    listener.OnSupport(false, null);
                    return;
                }
                SharedPreferences preferences = JLibrary.context.getSharedPreferences("miitmdid", Context.MODE_PRIVATE);
                synchronized (MdidSdkHelper.class) {
                    if (!preferences.contains("oaid")) {
                        preferences.edit().putString("oaid", UUID.randomUUID().toString()).commit();
                    }
                }
                final String oaid = preferences.getString("oaid", "");
                listener.OnSupport(true, () -> oaid);
            }
        }).start();
        return 0;
    }
}
