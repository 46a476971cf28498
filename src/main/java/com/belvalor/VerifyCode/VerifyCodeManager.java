/*
 * Runs a captcha check through the captcha SDK and reports the outcome to a Lua callback as JSON.
 * openVerifyCodeView stores the callback, releasing any earlier one, and starts validation on the
 * UI thread with the listener built in initData. Each listener event maps to a result code.
 * onNTESVerifyCodeCallback sends that code on the GL thread, together with the validate token, as
 * a JSON map.
 */
package com.belvalor.VerifyCode;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;
import com.belvalor.MainManager;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class VerifyCodeManager {

    /**
     * Lua function handle, where zero means none is set. It is kept after each event because one
     * validation can fire several events, such as ready followed by a result.
     */
    private int _onNTESVerifyCodeCallback = 0;
    private CaptchaListener captchaListener;
    private Context context;
    /**
     * Language passed to every configuration.
     */
    private CaptchaConfiguration.LangType langType = CaptchaConfiguration.LangType.LANG_ZH_CN;


    /**
     * Requires a Cocos2dxActivity, because later calls cast the context to Activity and
     * Cocos2dxActivity to switch threads.
     */
    public VerifyCodeManager(Cocos2dxActivity context) {
        this.context = context;
        initData();
    }

    /**
     * The previous Lua handle is released before it is replaced. Type 1 uses the no-sense
     * intelligent mode and type 2 the default mode, both with a timeout of 10000. Any other type
     * stores the callback but starts nothing.
     */
    public void openVerifyCodeView(int callback, int verifyCodeType, String captchaid) {
        if(_onNTESVerifyCodeCallback != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_onNTESVerifyCodeCallback);
        }
        _onNTESVerifyCodeCallback = callback;
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(verifyCodeType == 1){
                    // 无感知智能验证
                    CaptchaConfiguration configuration = new CaptchaConfiguration.Builder()
                            .captchaId(captchaid)         // 创建的验证码id
                            .mode(CaptchaConfiguration.ModeType.MODE_INTELLIGENT_NO_SENSE)
                            .listener(captchaListener)
                            .timeout(10000)
                            .languageType(langType)
                            .build(context);
                    Captcha.getInstance().init(configuration).validate();
                }else if(verifyCodeType == 2){
                    // 默认模式验证
                    CaptchaConfiguration configuration = new CaptchaConfiguration.Builder()
                            .captchaId(captchaid)         // 创建的验证码id
                            .listener(captchaListener)
                            .timeout(10000)
                            .languageType(langType)
                            .build(context);
                    Captcha.getInstance().init(configuration).validate();
                }
            }
        });
    }

    /**
     * Runs on the GL thread and checks the handle again there. For example, a success with token T
     * sends resultCode "3" and validate T; resultCode is always sent as a string.
     */
    private void onNTESVerifyCodeCallback(final int resultCode, final String validate){
        final Cocos2dxActivity activity = (Cocos2dxActivity)context;
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if(_onNTESVerifyCodeCallback != 0){
                    HashMap<String, String> map = new HashMap<>();
                    map.put("resultCode", "" + resultCode);
                    map.put("validate", validate);
                    String jsonStr = MainManager.makeMapParamsJsonStr(map);
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onNTESVerifyCodeCallback, jsonStr);
                }
            }
        });
    }
    /**
     * Result codes: 1 ready, 2 error, 3 validated with a token, 4 validated without a token, 5
     * cancelled. An empty validate string counts as failure.
     */
    private void initData() {
        captchaListener = new CaptchaListener() {
            @Override
            public void onReady() {
                Log.i("verifyCode", "验证就位");
                onNTESVerifyCodeCallback(1, "");
            }

            @Override
            public void onValidate(String result, String validate, String message) {
                if (!TextUtils.isEmpty(validate)) {
                    Log.i("verifyCode", "验证成功 " + validate);
                    onNTESVerifyCodeCallback(3, validate);
                } else {
                    Log.i("verifyCode", "验证失败");
                    onNTESVerifyCodeCallback(4, "");
                }
            }

            @Override
            public void onError(String code) {
                Log.i("verifyCode", "验证出错" + code);
                onNTESVerifyCodeCallback(2, "");
            }

            @Override
            public void onCancel() {
                Log.i("verifyCode", "验证取消");
                onNTESVerifyCodeCallback(5, "");
            }
        };
    }

}
