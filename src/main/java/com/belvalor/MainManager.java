/*
 * Keeps the game's activity (set by setup) and a Lua function handle in static fields. Its static
 * helpers for permissions, the settings page and JSON use them, so setup must run before those
 * helpers. hanlderWxEntry hands the calling activity's intent to the WeChat SDK and packs each
 * response into a JSON map. The JSON goes to the stored Lua function on the engine's GL thread,
 * and then the calling activity finishes.
 */
package com.belvalor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/**
 * Singleton holding the game's activity; WeChat's answers reach Lua through it.
 */
public class MainManager {

    private static MainManager _instance;
    private static Cocos2dxActivity _activity = null;
    /**
     * 0 means no Lua function is registered, and responses are then dropped.
     */
    private static int _wxEntryLuaCallback = 0;

    public static MainManager getInstance() {
        if (null == _instance) {
            _instance = new MainManager();
        }
        return _instance;
    }

    public void setup(Cocos2dxActivity activity) {
        _activity = activity;
    }

    /** Lua names the function that receives WeChat's answers (errCode, and code and state for a login). */
    public static void setWxEntryCallback(int luaCallback) {
        _wxEntryLuaCallback = luaCallback;
    }

    public static int getPermission(String permission) {
        // Gives PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED as an int for Lua.
        return _activity.checkSelfPermission(permission);
    }

    /** Opens this app's settings page, where its permissions are granted. */
    public static void gotoLocationSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", _activity.getPackageName(), null));
        // NEW_TASK lets the settings screen open as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _activity.startActivity(intent);
    }

    public static String makeMapParamsJsonStr(HashMap<String, String> map) {
        // Example: {errCode=0, code=abc} becomes {"errCode":"0","code":"abc"}; key order follows
        // the HashMap.
        return new JSONObject(map).toString();
    }

    public void hanlderWxEntry(final Activity activity) {
        WXAPIFactory.createWXAPI(activity, null, false).handleIntent(activity.getIntent(), new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                HashMap<String, String> map = new HashMap<>();
                // Stored as text so the map stays String to String for the JSON helper.
                map.put("errCode", "" + resp.errCode);
                if (resp instanceof SendAuth.Resp) {
                    map.put("code", ((SendAuth.Resp) resp).code);
                    map.put("state", ((SendAuth.Resp) resp).state);
                }
                final String json = makeMapParamsJsonStr(map);
                // Copied into a local so the Runnable calls the function that was registered when
                // the response arrived.
                final int luaCallback = _wxEntryLuaCallback;
                if (luaCallback != 0) {
                    // Lua may only be called on the engine's GL thread, not on the thread that
                    // delivers the response.
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, json);
                        }
                    });
                }
            }
        });
        // The entry activity closes right after handing over its intent.
        activity.finish();
    }
}
