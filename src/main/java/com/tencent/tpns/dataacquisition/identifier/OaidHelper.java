/*
 * Looks up the OAID through the optional MSA SDK using reflection, so the SDK is touched only when
 * its classes are on the classpath. getOaid returns a cached non-empty value; otherwise it loads
 * the helper class, starts MsaInitTask on a new thread and blocks up to 300 ms on a shared lock.
 * OaidCallback, or MsaInitTask's failure path, fills the static oaid field and calls
 * notifyOaidResult to end the wait early. initState records -1 once the SDK is found missing, so
 * later calls return immediately.
 */
package com.tencent.tpns.dataacquisition.identifier;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class OaidHelper {

    private static final Object lock = new Object();

    /**
     * Written on the worker and callback threads and read by the caller after the wait; volatile
     * makes those writes visible. It is null until a result arrives and empty after a failure.
     */
    volatile static String oaid;
    /**
     * 0 means not yet checked, 1 means the SDK classes were found and -1 means they are missing.
     * Both getOaid and initOaidSdk set it.
     */
    private static int initState = 0;


    public static String getOaid(Context context) {
        /* If OAID already exists, return */
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        }

        /* If MSA SDK not found, init state will be updated to -1 */
        if (initState < 0) {
            return "";
        }

        Class msaClass;
        try {
            /* Try to get MSA SDK MdidSdkHelper.class */
            msaClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            initState = 1;
        } catch (Throwable t) {
            /* MSA SDK is not present. */
            LogUtil.logInfo("Not Found MSA OAID");
            initState = -1;
            return "";
        }
        /* Get OAID from MSA SDK. */
        new Thread(new MsaInitTask(msaClass, context)).start();
        // If no notify comes within 300 ms, whatever oaid holds is returned, which may still be
        // null.
        waitOaidResult();
        return oaid;
    }

    public static void initOaidSdk(Context context, String dataDirSuffix){
        try {
            /* Try to get MSA SDK JLibrary.class */
            Class msaClass = Class.forName("com.bun.miitmdid.core.JLibrary");
            Method method = msaClass.getDeclaredMethod("InitEntry", Context.class);
            method.invoke(msaClass, context);
            initState = 1;
            LogUtil.logInfo("initOAIDSdk");
        } catch (Throwable t) {
            // Any reflection failure marks the SDK as missing, which also makes later getOaid
            // calls return "" at once.
            initState = -1;
            return;
        }

        // WebView.setDataDirectorySuffix exists from API 28 (P), hence the version check; it is
        // reached only after InitEntry succeeded.
        if(initState > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WebView.setDataDirectorySuffix(dataDirSuffix);
        }
    }

    static void notifyOaidResult() {
        synchronized (lock) {
            try {
                // notifyAll must be called while holding lock, which the synchronized block
                // provides. It wakes every thread currently in waitOaidResult.
                lock.notifyAll();
            } catch (Throwable t) {
                LogUtil.logWarn("notifyResult err: " + t);
            }
        }
    }

    //等待OAID回调，如果超时，则返回空
    private static void waitOaidResult() {
        synchronized (lock) {
            try {
                LogUtil.logInfo("waitResult before");
                // wait releases lock while sleeping, so the callback thread can enter
                // notifyOaidResult. It returns after a notify or after 300 ms, whichever comes
                // first.
                lock.wait(300);
                LogUtil.logInfo("waitResult done");
            } catch (Throwable t) {
                LogUtil.logWarn("waitResult err: " + t);
            }
        }
    }

    /**
     * Handler behind the MSA listener proxy: every call made on the proxy lands here.
     */
    static class OaidCallback implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (null == method) {
                OaidHelper.notifyOaidResult();
                return null;
            }

            try {
                // Only OnSupport is handled. Its second argument is treated as the supplier, and
                // its getOAID result becomes the stored OAID. A null result leaves oaid unchanged.
                if (method.getName().equals("OnSupport")) {
                    if (args.length < 2) {
                        LogUtil.logWarn("OnSupport args length error");
                    } else {
                        Class<?> idSupplierClass = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
                        Method oaidMethod = idSupplierClass.getDeclaredMethod("getOAID");
                        Object result = oaidMethod.invoke(args[1]);
                        if (result != null) {
                            OaidHelper.oaid = (String) result;
                            LogUtil.logInfo("Get Oaid From MdidSdk: " + OaidHelper.oaid);
                        }
                    }
                }
            } catch (Throwable t) {
                LogUtil.logWarn("OnSupport Error: " + t);
            }
            // Runs for any method name and after any caught exception, so each callback call wakes
            // the waiter.
            OaidHelper.notifyOaidResult();

            return null;
        }
    }
}
