/*
 * Stand-in for the Turing device id SDK (a device identity service, not rebuilt here). After
 * init, getTuringDID makes the device's ticket once and keeps it in the app's preferences;
 * getTuringDIDCached answers an error code until then. Before init both answer an error code.
 */
package com.tencent.turingfd.sdk.mta;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TuringDIDService {

    private static final int ERROR_NOT_INITIALIZED = -1;
    private static final int ERROR_NOT_CACHED = -2;

    private static boolean initialized = false;

    public static void init(TuringDIDConfig config) {
        initialized = config.context != null;
    }

    public static ITuringDID getTuringDIDCached(Context context) {
        String ticket = preferences(context).getString("ticket", "");
        return answer(!initialized ? ERROR_NOT_INITIALIZED : ticket.isEmpty() ? ERROR_NOT_CACHED : 0, ticket);
    }

    public static synchronized ITuringDID getTuringDID(Context context) {
        if (!initialized) {
            return answer(ERROR_NOT_INITIALIZED, "");
        }
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains("ticket")) {
            preferences.edit().putString("ticket", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        return answer(0, preferences.getString("ticket", ""));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("turingfd", Context.MODE_PRIVATE);
    }

    private static ITuringDID answer(final int errorCode, final String ticket) {
        return new ITuringDID() {
            @Override
            public int getErrorCode() {
                return errorCode;
            }

            @Override
            public String getOpenIdTicket() {
                return ticket;
            }
        };
    }
}
