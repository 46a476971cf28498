/*
 * Tests the verify-code view opened from Lua through AppActivity.verifyCodeManager, reading the
 * results from the log that Cocos2dxLuaJavaBridge keeps of calls into Lua. Each log entry is
 * either "callback:payload" or "release:id". The tests expect a ready result followed by a token
 * for both modes, an error for an empty captcha id, and that a new open releases the earlier
 * callback.
 */
package com.belvalor.VerifyCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import host.Host;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodeManagerTest {

    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private List<String> luaCalls(int callback, int count) {
        // Results arrive asynchronously, so this waits until at least count payloads exist for the
        // callback and then returns all of them in arrival order.
        Host.idleUntil(() -> calls(callback).size() >= count);
        return calls(callback);
    }

    private static List<String> calls(int callback) {
        // The prefix includes the colon so that callback 61 never matches entries for 611; cutting
        // at the first colon keeps any colons inside the payload.
        return Cocos2dxLuaJavaBridge.received().stream().filter(c -> c.startsWith(callback + ":"))
                .map(c -> c.substring(c.indexOf(':') + 1)).collect(Collectors.toList());
    }

    private void open(int callback, int type, String captchaId) {
        Host.fromLua(activity, () -> { AppActivity.verifyCodeManager.openVerifyCodeView(callback, type, captchaId); return true; });
    }

    @Test
    public void bothModesReportReadyThenTheToken() throws Exception {
        for (int type = 1; type <= 2; type++) {
            open(600 + type, type, "cid-" + type);
            List<String> lua = luaCalls(600 + type, 2);
            // The first result is resultCode "1", which signals ready.
            assertEquals("1", new JSONObject(lua.get(0)).getString("resultCode"));
            JSONObject validated = new JSONObject(lua.get(1));
            assertEquals("3", validated.getString("resultCode"));
            // The second result is resultCode "3", whose validate token begins with the captcha id
            // that was passed in.
            assertTrue(validated.getString("validate").startsWith("cid-" + type));
        }
    }

    @Test
    public void anEmptyCaptchaIdIsAnError() throws Exception {
        open(611, 1, "");
        // An empty captcha id produces a single resultCode "2".
        assertEquals("2", new JSONObject(luaCalls(611, 1).get(0)).getString("resultCode"));
    }

    @Test
    public void anotherOpenReleasesTheEarlierCallbackAndAnUnknownTypeDoesNothing() throws Exception {
        open(621, 2, "cid");
        luaCalls(621, 2);
        open(622, 7, "cid");
        // Opening again with 622 must release 621 in the bridge log.
        Host.idleUntil(() -> Cocos2dxLuaJavaBridge.received().contains("release:621"));
        // The sleep and the extra idle give any late call for 622 time to land, so the zero count
        // shows that type 7 sent nothing.
        Thread.sleep(100);
        Host.idleUntil(() -> true);
        assertEquals(0, calls(622).size());
    }
}
