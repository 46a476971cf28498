/*
 * Runnable that OaidHelper.getOaid starts on a new thread. It reflectively calls the MSA helper's
 * InitSdk with a dynamic proxy of the listener interface, so listener calls reach
 * OaidHelper.OaidCallback, which stores the OAID and wakes the waiting caller. Any failure stores
 * an empty OAID and wakes the caller at once, instead of leaving it to wait out its timeout.
 */
package com.tencent.tpns.dataacquisition.identifier;

import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class MsaInitTask implements Runnable {

    final Class targetClass;
    final Context context;

    MsaInitTask(Class targetClass, Context context) {
        this.targetClass = targetClass;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // 获取IIdentifierListener接口类对象
            Class idListenerClass = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
            // 创建IIdentifierListener接口的动态代理实例
            OaidHelper.OaidCallback oaidCallback = new OaidHelper.OaidCallback();
            Object proxy = Proxy.newProxyInstance(targetClass.getClassLoader(),
                    new Class[]{idListenerClass}, oaidCallback);
            Method method = targetClass.getDeclaredMethod("InitSdk", Context.class, boolean.class, idListenerClass);
            // The class object is passed as receiver, and true is passed for the boolean
            // parameter; the OAID arrives later through the proxy, not through this return value.
            method.invoke(targetClass, context, true, proxy);
        } catch (Throwable t) {
            LogUtil.logWarn("Call MSA Method Error: " + t);
            OaidHelper.oaid = "";
            // Setting the empty value before notifying means the woken getOaid returns "" rather
            // than a stale or null value.
            OaidHelper.notifyOaidResult();
        }
    }

}
