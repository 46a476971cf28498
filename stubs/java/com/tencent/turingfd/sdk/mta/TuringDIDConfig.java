/*
 * Stand-in for the Turing device id SDK (a device identity service, not rebuilt here): its
 * settings, made with a Builder for the app's context.
 */
package com.tencent.turingfd.sdk.mta;

import android.content.Context;

public class TuringDIDConfig {

    final Context context;

    private TuringDIDConfig(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public TuringDIDConfig build() {
            return new TuringDIDConfig(context);
        }
    }
}
