/*
 * Robolectric tests for MainManager's static entry points, each run against a freshly started
 * AppActivity. A WeChat auth response passed through WXEntryActivity must reach the Lua callback
 * registered just before, as a JSON string. The permission check must follow grants made on the
 * application. The location-settings call must open this app's details screen, and a string map
 * must become a JSON object string.
 */
package com.belvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;

import host.Host;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renvilio.bojue.porcdxbl.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class MainManagerTest {

    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void weChatLoginReachesLuaAndEntryFinishes() throws Exception {
        // The callback id has to be registered before the response arrives; Host.lua(101) then
        // reads what Lua received under that id.
        MainManager.setWxEntryCallback(101);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code-1";
        resp.state = "state-1";
        WXEntryActivity entry = Host.sendWeChatResp(activity, resp, WXEntryActivity.class);
        JSONObject lua = new JSONObject(Host.lua(101));
        // errCode is left at its int default of 0 here and reaches Lua as the string "0".
        assertEquals("0", lua.getString("errCode"));
        assertEquals("code-1", lua.getString("code"));
        assertEquals("state-1", lua.getString("state"));
        // After passing the response on, the entry activity finishes itself.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatErrorCodeReachesLua() throws Exception {
        MainManager.setWxEntryCallback(102);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Host.sendWeChatResp(activity, resp, WXEntryActivity.class);
        // A non-zero code such as user cancel reaches Lua as its decimal string.
        assertEquals("" + BaseResp.ErrCode.ERR_USER_CANCEL, new JSONObject(Host.lua(102)).getString("errCode"));
    }

    @Test
    public void getPermissionFollowsTheGrant() {
        // Nothing is granted at start, so the check reports denied until the grant below.
        assertEquals(PackageManager.PERMISSION_DENIED, MainManager.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(PackageManager.PERMISSION_GRANTED, MainManager.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void gotoLocationSettingOpensThisAppsSettings() {
        MainManager.gotoLocationSetting();
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" followed by this app's package name.
        assertEquals("package:renvilio.bojue.porcdxbl", intent.getDataString());
    }

    @Test
    public void makeMapParamsJsonStrGivesAJsonObject() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("retCode", "0");
        // The quote in the value checks that the output escapes it and still parses, with one key
        // for each map entry.
        map.put("ip", "a\"b");
        JSONObject json = new JSONObject(MainManager.makeMapParamsJsonStr(map));
        assertEquals(2, json.length());
        assertEquals("a\"b", json.getString("ip"));
    }
}
