/*
 * Stand-in for the Alipay SDK's payment (billing is not rebuilt here). Nothing is ever paid: payV2
 * answers "6001" (not paid) unless a test's own call to setPaidForTest says otherwise. A payment
 * page URL that it recognises (an https alipay.com page) is taken over and reported unpaid, with
 * the return_url that it carries; other URLs are left alone.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static boolean paidForTest = false;

    public PayTask(Activity activity) {
    }

    /** For tests only: whether the next payments answer paid ("9000"). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Never reaches Alipay, unlike the SDK's payV2, which runs the payment and blocks until it
     * ends.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paidForTest ? "9000" : "6001");
        result.put("result", "");
        result.put("memo", paidForTest ? "" : "not paid");
        return result;
    }

    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, final H5PayCallback callback) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        final String returnUrl = uri.getQueryParameter("return_url");
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(new H5PayResultModel(returnUrl));
            }
        }).start();
        return true;
    }
}
