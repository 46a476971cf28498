/*
 * Runnable that QimeiHelper.getQimei runs on its own thread. It builds a dynamic proxy of the
 * beacon async listener backed by QimeiHelper.QimeiCallback and passes it to the SDK's getQimei.
 * Any failure stores an empty QIMEI and notifies the waiter straight away.
 */
package com.tencent.tpns.dataacquisition.identifier;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class QimeiQueryTask implements Runnable {

    final Class targetClass;

    QimeiQueryTask(Class targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    public void run() {
        try {
            // 获取IAsyncQimeiListener接口类对象
            Class<?> qimeiListenerClass = Class.forName("com.tencent.beacon.qimei.IAsyncQimeiListener");
            // 创建IAsyncQimeiListener接口的动态代理实例
            QimeiHelper.QimeiCallback qimeiCallback = new QimeiHelper.QimeiCallback();
            Object proxy = Proxy.newProxyInstance(targetClass.getClassLoader(), new Class[]{qimeiListenerClass}, qimeiCallback);
            Method method = targetClass.getDeclaredMethod("getQimei", qimeiListenerClass);
            // The value comes back later through the proxy, whose handler notifies the waiting
            // thread.
            method.invoke(targetClass, proxy);
        } catch (Throwable t) {
            LogUtil.logWarn("Call secondQimeiMethod Method Error: " + t);
            QimeiHelper.qimei = "";
            QimeiHelper.notifyQimeiResult();
        }
    }


}
