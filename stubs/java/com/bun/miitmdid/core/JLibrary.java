/*
 * Stand-in for the MSA device identity SDK (a device identity service, not rebuilt here): its
 * entry, which the app calls once before asking for ids.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    static Context context;

    public static void InitEntry(Context context) {
        JLibrary.context = context.getApplicationContext();
    }
}
