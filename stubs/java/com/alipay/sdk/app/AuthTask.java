/*
 * Stand-in for the Alipay SDK's sign-in (not rebuilt here). It grants an auth code, an open id and
 * a user id derived from the auth info it is given, in the result string that the real service
 * writes (fields joined by '&', values in quotes), and refuses an empty auth info.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(authInfo)) {
            result.put("resultStatus", "4000");
            result.put("result", "");
            result.put("memo", "empty auth info");
            return result;
        }
        String id = UUID.nameUUIDFromBytes(authInfo.getBytes()).toString().replace("-", "");
        result.put("resultStatus", "9000");
        result.put("result", "success=\"true\"&result_code=\"200\"&auth_code=\"" + id.substring(0, 16)
                + "\"&alipay_open_id=\"" + id.substring(16) + "\"&user_id=\"2088" + Math.abs(authInfo.hashCode()) + "\"");
        result.put("memo", "");
        return result;
    }
}
