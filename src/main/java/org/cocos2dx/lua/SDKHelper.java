/*
 * Bridges Lua game code to the Alipay SDK. Lua calls the static methods with an order or auth
 * string plus integer Lua function handles, and the result comes back by calling one handle
 * through Cocos2dxLuaJavaBridge. Every method uses the static activity set by init, so init must
 * run first. Blocking SDK calls run on a new thread, the outcome is read and toasted on the UI
 * thread, and the Lua callback is posted to the GL thread.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.belvalor.alipay.AuthResult;
import com.belvalor.alipay.PayResult;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SDKHelper {
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * Created lazily on the first getInstance call; it carries no state, and its only use is
     * reaching init, which sets the static mActivity.
     */
    private static SDKHelper _instance;
    /**
     * Static so the static SDK methods can reach it; it stays null until init runs, and every SDK
     * method dereferences it.
     */
    private static AppActivity mActivity;

    private SDKHelper() {
    }

    static public SDKHelper getInstance() {
        if (_instance == null) {
            _instance = new SDKHelper();
        }

        return _instance;
    }

    /**
     * The cast requires an AppActivity, because runOnGLThread comes from it; any other Activity
     * throws ClassCastException here.
     */
    public void init(Activity activity) {
        mActivity = (AppActivity) activity;
    }

    /**
     * Returns at once, because payment runs on a new thread; the result status then picks
     * onSuccess or onError, and the chosen one is called with an empty string.
     */
    public static void rechargeAlipay(String url, final int onSuccess, final int onError) {
        final String orderInfo = url;   // 订单信息

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the payment flow ends, which is why it runs on this worker
                // thread rather than the UI thread.
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());
                // Switch to the UI thread for the toast, then post the Lua callback to the GL
                // thread that runs the Lua code.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        PayResult payResult = new PayResult(result);
                        payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                            mActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(onSuccess, "");
                                }
                            });
                        } else {
                            Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                            mActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(onError, "");
                                }
                            });
                        }
                    }
                });
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Same threading as rechargeAlipay, but success needs both a status and a result code, and it
     * passes the auth data to Lua.
     */
    public static void authAlipay(String url, final int onSuccess, final int onError) {

        final String authInfo = url;

        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(mActivity);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(authInfo, true);
                Log.i("msp", result.toString());
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AuthResult authResult = new AuthResult(result, true);
                        String resultStatus = authResult.getResultStatus();
                        String resultCode = authResult.getResultCode();
                        // 判断resultStatus 为“9000”且result_code
                        // 为“200”则代表授权成功
                        if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(resultCode, "200")) {
                            // Null fields become empty strings, so the joined reply always has
                            // exactly three fields.
                            final String user_id = null == authResult.getUserId() ? "" : authResult.getUserId();
                            final String auth_code = null == authResult.getAuthCode() ? "" : authResult.getAuthCode();
                            final String alipay_open_id = null == authResult.getAlipayOpenId() ? "" : authResult.getAlipayOpenId();
                            Toast.makeText(mActivity, "授权成功", Toast.LENGTH_SHORT).show();
                            mActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reply format is auth_code|alipay_open_id|user_id; for
                                    // example, auth code A, a null open id and user id U give
                                    // "A||U".
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(onSuccess, String.format("%s|%s|%s", auth_code, alipay_open_id, user_id));
                                }
                            });
                        } else {
                            // 其他状态值则为授权失败
                            Toast.makeText(mActivity, "授权失败：" + authResult, Toast.LENGTH_SHORT).show();
                            mActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(onError, "");
                                }
                            });
                        }
                    }
                });
            }
        };

        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * Runs on the caller's thread and returns whether the SDK takes over this page URL as a
     * payment; when the SDK reports a result, its return URL is passed to callback on the GL
     * thread.
     */
    public static boolean rechargeAlipayH5(String url, final int callback) {
        PayTask task = new PayTask(mActivity);
        boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
            @Override
            public void onPayResult(final H5PayResultModel result) {
                // 支付结果返回
                final String returnUrl = result.getReturnUrl();
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, returnUrl);
                    }
                });
            }
        });
        return  isIntercepted;
    }

    /**
     * Returns a constant empty string, with no SDK type detection.
     */
    public static String getSDKType() {
        return "";
    }
}
