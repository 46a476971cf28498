/*
 * Stand-in for the Alipay SDK (billing is not rebuilt here): the result of a payment page, with
 * the URL that the page returns to.
 */
package com.alipay.sdk.util;

public class H5PayResultModel {

    private final String returnUrl;

    public H5PayResultModel(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
