/*
 * Gets a Turing device ID ticket from an optional SDK through reflection. initTuringDid builds a
 * config through the SDK builder and calls its init until that succeeds. getTdid first asks for a
 * cached ticket; when none is usable and no earlier value exists, it runs TuringDidFetcher on a
 * new thread and waits up to 4 seconds. Both public methods are synchronized on the class and
 * share the lazily loaded service and interface classes, with the lookup outcome kept in
 * initState.
 */
package com.tencent.tpns.dataacquisition.identifier;

import android.content.Context;
import android.text.TextUtils;

public class TuringDidHelper {

    /**
     * Set by loadTuringDidClasses together with ticketInterface; both are non-null whenever
     * initState is 1.
     */
    private static Class<?> serviceClass;
    private static Class<?> ticketInterface;
    /**
     * Last obtained ticket, kept across calls and returned when the cache has no usable ticket.
     */
    private static String tdid;
    /**
     * Set only after init succeeds, so a failed init is retried on the next call.
     */
    private static boolean initialized = false;

    private static int initState = 0;

    synchronized public static String getTdid(Context context) {
        if (context == null) {
            return null;
        }

        // The class lookup runs once, and its 1 or -1 outcome is kept for later calls.
        if (initState == 0) {
            initState = loadTuringDidClasses();
        }

        if (initState == 1) {
            try {
                Object cachedTuringDID = serviceClass.getDeclaredMethod("getTuringDIDCached", Context.class).invoke(serviceClass, context);
                /* If Turing ID has been cached, use it directly */
                if (ticketInterface != null
                        && (int) ticketInterface.getDeclaredMethod("getErrorCode").invoke(cachedTuringDID) == 0) {
                    LogUtil.logWarn("get tdid from getTuringDIDCached");
                    String ticket = ticketInterface.getDeclaredMethod("getOpenIdTicket").invoke(cachedTuringDID).toString();
                    if (!TextUtils.isEmpty(ticket)) {
                        tdid = ticket;
                    }
                } else if (!TextUtils.isEmpty(tdid)) {
                    return tdid;
                } else {
                    // Holds the class lock while waiting, so this caller and every other caller of
                    // the synchronized methods can block for up to 4 seconds.
                    tdid = fetchTdidInThread(context);
                    LogUtil.logInfo(TextUtils.isEmpty(tdid) ? "Get tdid by thread within 4s failed" : "Get tdid by thread within 4s succeed");
                }
            } catch (Throwable e) {
                // Any reflection or cast failure is logged, and the current tdid, possibly null,
                // is returned.
                LogUtil.logErrorWithCause("TuringFD get tdid exception", e);
            }
        } else {
            LogUtil.logWarn("No TuringFD service");
            // With the SDK missing, this returns null rather than an empty string.
            return null;
        }

        return tdid;
    }

    synchronized public static void initTuringDid(Context context) {
        if (context == null) {
            return;
        }

        if (initState == 0) {
            initState = loadTuringDidClasses();
        }

        if (initState == 1) {
            /* If Turing ID has been initialized, return directly */
            if (initialized) {
                return;
            }
            try {
                Class<?> config = Class.forName("com.tencent.turingfd.sdk.mta.TuringDIDConfig");
                Object configBuilder = config.getDeclaredMethod("newBuilder", Context.class).invoke(config, context);
                Class<?> configBuilderClass = Class.forName("com.tencent.turingfd.sdk.mta.TuringDIDConfig$Builder");
                Object configObj = configBuilderClass.getDeclaredMethod("build").invoke(configBuilder);
                // init is looked up with the config class as its parameter type and is given the
                // built config object.
                serviceClass.getDeclaredMethod("init", config).invoke(serviceClass, configObj);
                initialized = true;
            } catch (Throwable e) {
                LogUtil.logWarn("TuringFD init exception" + e.toString());
            }
        }
    }

    private static String fetchTdidInThread(Context context) {
        TuringDidFetcher r = new TuringDidFetcher(context);
        Thread t = new Thread(r);
        t.start();
        try {
            // After 4000 ms the worker is left running, and whatever it has stored so far,
            // possibly null, is read.
            t.join(4000);
        } catch (Throwable e) {
            LogUtil.logError("t.join()" + e.toString());
        }

        // The read goes through the synchronized getter, so a value set on the worker thread is
        // visible here.
        return r.getTdid();
    }

    private static int loadTuringDidClasses() {
        try {
            serviceClass = Class.forName("com.tencent.turingfd.sdk.mta.TuringDIDService");
            ticketInterface = Class.forName("com.tencent.turingfd.sdk.mta.ITuringDID");
            return 1;
        } catch (Throwable t) {
            LogUtil.logWarn("No TuringFD dependency");
            // -1 is stored by callers, so a missing SDK is never looked up again.
            return -1;
        }
    }

    /**
     * Carries the ticket from the worker thread to the joining thread. Its getter and setter are
     * synchronized because the two threads access it.
     */
    private static class TuringDidFetcher implements Runnable {
        private String tdid;

        public synchronized String getTdid() {
            return tdid;
        }

        public synchronized void setTdid(String s) {
            this.tdid = s;
        }

        private Context context;

        public TuringDidFetcher(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (initState == 0) {
                initState = loadTuringDidClasses();
            }
            if (initState == 1) {
                try {
                    /* Thread to get ticket. 多线程异步处理*/
                    Object turingDID = serviceClass.getDeclaredMethod("getTuringDID", Context.class).invoke(serviceClass, context);
                    int errorCode = (int)ticketInterface.getDeclaredMethod("getErrorCode").invoke(turingDID);
                    // A non-zero error code leaves the ticket null, which getTdid logs as a failed
                    // fetch.
                    if (errorCode != 0) {
                        LogUtil.logWarn("TuringDID get errorCode: " + errorCode);
                        return;
                    } else {
                        Object ticket = ticketInterface.getDeclaredMethod("getOpenIdTicket").invoke(turingDID);
                        LogUtil.logWarn("Get tdid ticket : " + ticket.toString());
                        setTdid(ticket.toString());
                    }
                } catch (Throwable throwable) {
                    LogUtil.logError("Catch exception: " + throwable.toString());
                }
            }
        }
    }
}
