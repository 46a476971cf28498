/*
 * Stand-in for the captcha service's SDK (no served version has the API that VerifyCodeManager
 * calls): what a validation reports to its caller.
 */
package com.netease.nis.captcha;

public interface CaptchaListener {

    void onReady();

    void onValidate(String result, String validate, String message);

    void onError(String code);

    void onCancel();
}
