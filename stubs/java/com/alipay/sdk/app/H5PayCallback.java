/*
 * Stand-in for the Alipay SDK (billing and sign-in are not rebuilt here): the callback that
 * receives the result of a payment page taken over by PayTask.payInterceptorWithUrl.
 */
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

public interface H5PayCallback {

    void onPayResult(H5PayResultModel result);
}
