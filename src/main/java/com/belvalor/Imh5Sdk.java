/*
 * Hosts an H5 page in a WebView placed in a Cocos2d-x activity's FrameLayout and links that page
 * to Lua. init stores the activity and parent view in static fields. createWebView, sendMessage,
 * showWKWebView and hideWKWebView all use those fields, so init must run first; only createWebView
 * checks them for null. createWebView builds the WebView, configures it and hides it at once. It
 * also stores the Lua callback that Imh5JsInterface later calls on the GL thread with each JSON
 * message from the page. Show and hide change size, orientation and the keyboard-resize helper,
 * and share a Timer for delayed layout fixes on older SDK levels.
 */
package com.belvalor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.im.h5.AndroidBug5497Workaround;
import com.android.im.h5.Imh5WebChromeClient;
import com.android.im.h5.Imh5WebChromeClientInterface;
import com.android.im.h5.Imh5WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/**
 *
 * 在Cocos2dxActivity的FrameLayout中承载H5页面；处理h5上传图像，弹键盘出现拉伸客户端等；
 *
 * 使用 Imh5Sdk.getInstance().init(Cocos2dxActivity, FrameLayout);
 * 即可完成初始化，然后调用 Imh5Sdk.createWebView(url, callback); 创建H5页面。
 * 显示H5页面时可指定竖屏，隐藏时自动变更为横屏
 *
 */
@SuppressLint("NewApi")
public class Imh5Sdk implements Imh5WebChromeClientInterface {

    /**
     * Pending file-chooser callback passed in by the chrome client. onActivityResult answers it
     * once and clears it, so a result that arrives without a new request is ignored.
     */
    public 	ValueCallback<Uri[]> 	mUploadMessage;
    /**
     * Request code that links the chooser started in openImageChooserActivity to its result in
     * onActivityResult.
     */
    public static final int 	FILE_SELECT_CODE = 0;
    private static Cocos2dxActivity 	mActivity;
    public static FrameLayout 			mParentView;
    // mWebView对外接口，用于调用各类WEB接口
    public static WebView 				mWebView;
    public static boolean	  			isWebviewVisiable;

    /**
     * Lua function handle for messages from the page. Zero means none is set, and
     * Imh5JsInterface.sendMessage then skips the Lua call.
     */
    public static 	int 		mCallback;

    private static Imh5Sdk mInstance;

    /**
     * Shared by showWKWebView, the JS interface and hideWKWebView. It is created lazily, and
     * cancelled and set to null on hide so the next use builds a new one, because a cancelled
     * Timer cannot schedule again.
     */
    private static Timer   timer;

    /**
     * SDK level threshold: below it, keyboard messages from the page trigger a delayed layout
     * resize. Clients can change it through setFaultTolerantVersion.
     */
    private static int VERSION_FAULT_TOLERANT = Build.VERSION_CODES.M;

    /**
     * Creates the single instance lazily. setDefaultWebSettings passes mInstance to the chrome
     * client, so getInstance().init(...) must have run before any WebView is created.
     */
    public static Imh5Sdk getInstance() {
        if(mInstance == null)
            mInstance = new Imh5Sdk();
        return mInstance;
    }

    private Imh5Sdk() {
    }

    public void init(Cocos2dxActivity activity, FrameLayout parent) {
        mActivity = activity;
        mParentView = parent;
    }

    /**
     * Returns silently unless init has set both the activity and the parent. The WebView is built
     * on the UI thread. If construction throws, mWebView keeps its earlier value, so the null
     * check below stops only when no WebView was ever made.
     */
    public static void createWebView(final String url, final int callback) {
        if(mParentView == null ||mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				try {
					mWebView = new WebView(mActivity);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (mWebView == null) {
					return;
				}

                mParentView.addView(mWebView);
                setDefaultWebSettings(mWebView);
                mWebView.loadUrl(url);
                // The page starts hidden at 1x1 in landscape, and callers reveal it with
                // showWKWebView.
                Imh5Sdk.hideWKWebView();
                mCallback = callback;
            }
        });
    }

    /**
     * Turns on JavaScript, DOM storage, file access and an app cache in the private "appcache"
     * directory. It then attaches the SDK's view and chrome clients and exposes Imh5JsInterface to
     * page scripts as GameBridge. Needs mActivity and mInstance to be set.
     */
    public static void setDefaultWebSettings(WebView webview) {
            WebSettings webSetting = webview.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            webSetting.setLoadWithOverviewMode(true);  //以合适视图的方式加载页面
            webSetting.setUseWideViewPort(true);      //允许网页被拓宽以适合屏幕

            webSetting.setJavaScriptEnabled(true);  //开启Javascript支持
            webSetting.setDomStorageEnabled(true);  //开启DOM storage

            webSetting.setDisplayZoomControls(false); //禁止出现缩放控制条
            webSetting.setBuiltInZoomControls(false); //禁止使用缩放功能
            webSetting.setTextZoom(100);
            //设置缓存
            webSetting.setAppCacheMaxSize(1024 * 1024 * 10);//设置缓冲大小为10M//
            webSetting.setAppCacheEnabled(true);
            String cacheDirPath = mActivity.getDir("appcache", Context.MODE_PRIVATE).getPath();//设置缓存路径//
            webSetting.setAppCachePath(cacheDirPath);//设置  Application Caches 缓存目录//
            webSetting.setAllowFileAccess(true);// 设置可以访问文件
            webSetting.setSavePassword(false);  //禁止保存密码
            webSetting.setUserAgentString(webSetting.getUserAgentString());
            removeJavascriptInterfaces(webview);
            webSetting.setLoadsImagesAutomatically(true);
            webview.setWebViewClient(new Imh5WebViewClient());
            webview.setWebChromeClient(new Imh5WebChromeClient(mInstance, mActivity));
            webview.addJavascriptInterface(new Imh5JsInterface()   , "GameBridge");
    }

    /**
     * Acts only on SDK levels from HONEYCOMB up to, but not including, JELLY_BEAN_MR1, where it
     * removes these three interface names. Any throwable is only printed, so WebView setup goes
     * on.
     */
    private static final void removeJavascriptInterfaces(WebView webView) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    @Override
    public void setUploadMessage(ValueCallback<Uri[]> uploadMessage) {
        mUploadMessage = uploadMessage;
    }

    /**
     * Acts only on FILE_SELECT_CODE while a chooser callback is pending. A cancelled pick or
     * missing data gives null. Otherwise URIs are taken from ClipData, but a non-null data string
     * replaces them with one URI: three clip items plus a data string give a one-element array.
     * The callback is then called and cleared, so each request is answered exactly once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_SELECT_CODE && null != mUploadMessage) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK && null != data) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        }
    }

    @Override
    public void openImageChooserActivity(WebChromeClient.FileChooserParams mParams) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        mActivity.startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_SELECT_CODE);
    }


    /**
     * Exposed to page JavaScript as GameBridge. Its methods are called on a WebView background
     * thread, which is why work moves to the UI and GL threads.
     */
    public static class Imh5JsInterface {
        @JavascriptInterface
        public void sendMessage(final String json) {
            try {
                // Malformed JSON or a missing "action" key throws and is only printed. The raw
                // string is still passed to Lua below.
                JSONObject tempJson = new JSONObject(json);
                if ("imInputState".equals(tempJson.getString("action"))) {
                    Log.v("IMH5SDK", "imInputState");
                    // 低于容错版本时，延迟调整页面布局
                    if (Build.VERSION.SDK_INT < VERSION_FAULT_TOLERANT) {
                        // On older SDK levels the resize runs on the UI thread after 500 ms, and
                        // the navigation-bar check is made at that moment. The timer is created
                        // here if showWKWebView did not create it.
                        if (timer == null) {
                            timer = new Timer();
                        }
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AndroidBug5497Workaround.getInstance().possiblyResizeChildOfContent(AndroidBug5497Workaround.checkDeviceHasNavigationBar(mActivity));
                                    }
                                });
                            }
                        }, 500L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no Lua callback set, the message is dropped after any resize handling.
            if (mCallback == 0) {
                return;
            }

            // Lua is called on the Cocos2d-x GL thread with the original JSON string, unchanged.
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallback, json);
                }
            });
        }
    }

    /**
     * Runs a script in the page. The same string goes to loadUrl before KITKAT and to
     * evaluateJavascript from KITKAT on, so it must work for both. The result is discarded, and
     * mWebView must already exist.
     */
    public static void sendMessage(final String json) {
        Log.v("IMH5", json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    mWebView.loadUrl(json);
                } else {
                    mWebView.evaluateJavascript(json, null);
                }
            }
        });
    }

    /**
     * Makes the view fill the parent. It locks portrait when asked and otherwise leaves
     * orientation unspecified, and attaches the keyboard-resize helper. The timer is created ahead
     * of time only below the threshold level.
     */
    public static void showWKWebView(final boolean isPortrait) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mWebView.setLayoutParams(layoutParams);
                mActivity.setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                AndroidBug5497Workaround.getInstance().assistActivity(mActivity);
                isWebviewVisiable = true;
                if (Build.VERSION.SDK_INT < VERSION_FAULT_TOLERANT && timer == null) {
                    timer = new Timer();
                }
            }
        });
    }

    /**
     * Shrinks the view to 1x1 instead of removing it, so it stays attached with its page loaded.
     * It also forces landscape, detaches the resize helper, resets the activity's frame layout and
     * cancels any pending delayed resize.
     */
    public static void hideWKWebView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                AndroidBug5497Workaround.getInstance().unassistActivity();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1, 1);
                mWebView.setLayoutParams(layoutParams);
                mActivity.resetFrameLayout();
                isWebviewVisiable = false;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });
    }
    
    /**
     * 方便客户端修改错误容忍版本
     * @param version
     */
    public static void setFaultTolerantVersion(int version) {
        // Takes effect at the next keyboard message or showWKWebView call.
        VERSION_FAULT_TOLERANT = version;
    }

    /**
     * 返回H5页面是否处于显示状态
     */
    public static boolean isWebViewVisiable(){
        return isWebviewVisiable;
    }
}
