/*
 * Obtains the QIMEI identifier from the optional beacon UserAction SDK through reflection.
 * initQimeiSdk initialises that SDK. getQimei first asks for the value synchronously; if that
 * yields nothing, it starts QimeiQueryTask, which registers a QimeiCallback proxy, and then waits
 * up to 300 ms on the shared lock for the callback to store the value and notify. A non-empty
 * qimei is cached in the static field and returned at once on later calls, and an initState of -1
 * marks the SDK as absent.
 */
package com.tencent.tpns.dataacquisition.identifier;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class QimeiHelper {
    private static final Object lock = new Object();

    /**
     * Null until a value arrives. QimeiQueryTask sets it to "" on failure, and QimeiCallback sets
     * it from the listener argument.
     */
    static String qimei;

    /**
     * 0 means not yet checked, 1 means found and -1 means missing. Once it is -1, both public
     * methods return without touching the SDK.
     */
    private static int initState = 0;

    public static void initQimeiSdk(Context context){

        // Only a confirmed-missing SDK skips the call; with state 1, initUserAction runs again on
        // every call.
        if (initState < 0) {
            return;
        }
        try {
            /* Try to get UA SDK UserAction.class */
            Class userActionClass = Class.forName("com.tencent.beacon.event.UserAction");
            Method method = userActionClass.getDeclaredMethod("initUserAction", Context.class);
            method.invoke(userActionClass, context);
            LogUtil.logInfo("initQIMEISdk");
            initState = 1;
        } catch (Throwable t) {
            /* UA SDK is not present. */
            initState = -1;
        }
    }

    public static String getQimei() {
        /* If QIMEI already exists, return */
        if (!TextUtils.isEmpty(qimei)) {
            return qimei;
        }
        /* If UA(beacon) SDK not found, init state will be updated to -1 */
        if (initState < 0) {
            return "";
        }

        // 第一次尝试同步方式获取
        Class userActionClass;
        try {
            /* Try to get UA SDK UserAction.class */
            userActionClass = Class.forName("com.tencent.beacon.event.UserAction");
            initState = 1;
        } catch (Throwable t) {
            /* UA SDK is not present. */
            initState = -1;
            return "";
        }

        try {
            Method method = userActionClass.getDeclaredMethod("getQIMEI");
            // A null result leaves qimei as it was, so the empty check below decides whether the
            // async path runs.
            Object result = method.invoke(userActionClass);
            if (result != null) {
                qimei = (String) result;
                LogUtil.logInfo("UserAction getQIMEI: " + qimei);
            }

            // 如果第一次尝试没获取到，则开启线程通过回调再次尝试获取
            if(TextUtils.isEmpty(qimei)){

                // The async retry runs only when the synchronous call gave null or an empty
                // string.
                new Thread(new QimeiQueryTask(userActionClass)).start();

                // 最多等待300ms
                waitQimeiResult();
            }
        } catch (Throwable t) {
            // A reflection failure here leaves initState at 1, so the next call tries again.
            LogUtil.logWarn("UserAction getQIMEI fail: " + t);
        }
        // May be null if no value was ever stored and the wait timed out.
        return qimei;
    }

    static void notifyQimeiResult() {
        synchronized (lock) {
            try {
                // Must hold lock to notify; this wakes any thread blocked in waitQimeiResult.
                lock.notifyAll();
            } catch (Throwable t) {
                LogUtil.logWarn("notifyQImeiResult err: " + t);
            }
        }
    }

    //等待qimei回调，如果超时，则返回空
    private static void waitQimeiResult() {
        synchronized (lock) {
            try {
                LogUtil.logInfo("waitQImeiResult before");
                // Releases lock while waiting, so the callback can notify. It returns after a
                // notify or after 300 ms.
                lock.wait(300);
                LogUtil.logInfo("waitQImeiResult done");
            } catch (Throwable t) {
                LogUtil.logWarn("waitQImeiResult err: " + t);
            }
        }
    }

    /**
     * Handler for the async listener proxy built in QimeiQueryTask; every listener call arrives
     * here.
     */
    static class QimeiCallback implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if(null == method){
                QimeiHelper.notifyQimeiResult();
                return null;
            }

            try {
                // Only onQimeiDispatch with a non-null first argument sets qimei. A non-String
                // argument makes the cast throw, which is caught and logged.
                if (method.getName().equals("onQimeiDispatch")) {
                    if (args.length < 1) {
                        LogUtil.logWarn("onQimeiDispatch args error");
                    } else {
                        if (args[0] != null) {
                            QimeiHelper.qimei = (String) args[0];
                            LogUtil.logInfo("Get QIMEI From QimeiListener: " + QimeiHelper.qimei);
                        }else {
                            LogUtil.logWarn("onQimeiDispatch args error");
                        }
                    }
                }
            } catch (Throwable t) {
                LogUtil.logWarn("onQimeiDispatch Error: " + t);
            }
            // Every call, whether handled or not, wakes the thread waiting in getQimei.
            QimeiHelper.notifyQimeiResult();

            return null;
        }
    }
}
