/*
 * Calls SDKHelper's Alipay methods from an AppActivity under Robolectric and checks which Lua
 * callback id receives which value and which toast is shown. Each call is made through
 * Host.fromLua, which also returns the lambda's boolean, and Host.lua(id) reads what reached that
 * id. PayTask answers unpaid unless setPaidForTest(true), AuthTask grants any non-empty auth info,
 * and payInterceptorWithUrl takes over only https pages on alipay.com hosts.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.belvalor.alipay.AuthResult;

import java.util.HashMap;
import java.util.Map;

import host.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDKHelperTest {

    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void unpaidRechargeToastsAndCallsOnError() {
        // An unpaid answer, "6001", sends an empty string to the error id 502 and shows the
        // payment-failed toast.
        Host.fromLua(activity, () -> { SDKHelper.rechargeAlipay("order=1", 501, 502); return true; });
        assertEquals("", Host.lua(502));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidRechargeCallsOnSuccess() {
        // The flag is static, so the finally block resets it and other tests see unpaid again.
        PayTask.setPaidForTest(true);
        try {
            Host.fromLua(activity, () -> { SDKHelper.rechargeAlipay("order=2", 503, 504); return true; });
            assertEquals("", Host.lua(503));
            assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        } finally {
            PayTask.setPaidForTest(false);
        }
    }

    @Test
    public void grantedAuthGivesCodeOpenIdAndUserId() {
        Host.fromLua(activity, () -> { SDKHelper.authAlipay("target_id=a", 505, 506); return true; });
        // The limit of -1 keeps trailing empty parts, so an empty last field is caught instead of
        // being dropped from the split.
        String[] parts = Host.lua(505).split("\\|", -1);
        assertEquals(3, parts.length);
        for (String part : parts) {
            assertFalse(part.isEmpty());
        }
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyAuthInfoToastsAndCallsOnError() {
        // Empty auth info makes AuthTask answer "4000" with an empty result.
        Host.fromLua(activity, () -> { SDKHelper.authAlipay("", 507, 508); return true; });
        assertEquals("", Host.lua(508));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("授权失败"));
    }

    @Test
    public void h5PaymentUrlIsTakenOverAndItsReturnUrlReachesLua() {
        // The host mclient.alipay.com ends with ".alipay.com", so the URL is taken over and the
        // decoded return_url reaches id 509.
        assertTrue(Host.fromLua(activity, () -> SDKHelper.rechargeAlipayH5("https://mclient.alipay.com/pay?return_url=https%3A%2F%2Fg.test%2Fback", 509)));
        assertEquals("https://g.test/back", Host.lua(509));
        // Here alipay.com appears only in the path, and the host is g.test, so the URL is left
        // alone and false comes back.
        assertFalse(Host.fromLua(activity, () -> SDKHelper.rechargeAlipayH5("https://g.test/alipay.com/pay", 510)));
        assertEquals("", SDKHelper.getSDKType());
    }

    @Test
    public void authResultReadsItsFields() {
        Map<String, String> raw = new HashMap<>();
        raw.put("resultStatus", "9000");
        raw.put("result", "success=\"true\"&result_code=\"1005\"&auth_code=\"c1\"&user_id=\"u1\"");
        // With true, the quotes around each value are expected to be stripped, whereas false keeps
        // "\"1005\"" as it is.
        AuthResult refused = new AuthResult(raw, true);
        assertEquals("1005", refused.getResultCode());
        assertEquals("c1", refused.getAuthCode());
        assertEquals("u1", refused.getUserId());
        // The result has no alipay_open_id field, so its getter gives null.
        assertNull(refused.getAlipayOpenId());
        assertEquals("\"1005\"", new AuthResult(raw, false).getResultCode());
    }
}
