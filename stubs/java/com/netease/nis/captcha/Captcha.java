/*
 * Stand-in for the captcha service's SDK (no served version has the API that VerifyCodeManager
 * calls, and its service is not here). validate() answers from what it is given: ready, then a
 * validation token made from the captcha id; an empty captcha id is an error.
 */
package com.netease.nis.captcha;

import android.text.TextUtils;

import java.util.UUID;

public class Captcha {

    private static Captcha instance;
    private CaptchaConfiguration configuration;

    public static Captcha getInstance() {
        if (instance == null) {
            instance = new Captcha();
        }
        return instance;
    }

    public Captcha init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public void validate() {
        CaptchaListener listener = configuration.listener;
        if (TextUtils.isEmpty(configuration.captchaId)) {
            listener.onError("captcha id is empty");
            return;
        }
        listener.onReady();
        String token = configuration.captchaId + "-" + UUID.randomUUID();
        listener.onValidate("true", token, "validated");
    }
}
