/*
 * Stand-in for the beacon SDK (a device identity service, not rebuilt here). The device's QIMEI is
 * made once, on its own thread, and kept in the app's preferences: getQIMEI answers empty until it
 * is made, and getQimei(listener) gives it by callback.
 */
package com.tencent.beacon.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.beacon.qimei.IAsyncQimeiListener;

import java.util.UUID;

public class UserAction {

    private static SharedPreferences preferences;

    public static void initUserAction(Context context) {
        preferences = context.getSharedPreferences("beacon", Context.MODE_PRIVATE);
    }

    public static String getQIMEI() {
        return preferences == null ? "" : preferences.getString("qimei", "");
    }

    public static void getQimei(final IAsyncQimeiListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (UserAction.class) {
                    if (getQIMEI().isEmpty() && preferences != null) {
                        preferences.edit().putString("qimei", UUID.randomUUID().toString().replace("-", "")).commit();
                    }
                }
                listener.onQimeiDispatch(getQIMEI());
            }
        }).start();
    }
}
