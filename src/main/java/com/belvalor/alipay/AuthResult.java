/*
 * Splits the sign-in answer's result string on '&' and then on the first '=' of each field,
 * keeping the four known keys. With removeBrackets, leading quotes or braces and trailing quotes
 * or braces are cut from each value. A missing result, or a missing key, leaves the matching
 * getter null.
 */
package com.belvalor.alipay;

import java.util.Map;

/**
 * The sign-in service's answer map; its result string holds "key=value" fields joined by '&'
 * (result_code, auth_code, alipay_open_id, user_id), with their values in quotes or braces when
 * removeBrackets is set.
 */
public class AuthResult {

    private final String resultStatus;
    private final String result;
    private final String memo;
    private String resultCode;
    private String authCode;
    private String alipayOpenId;
    private String userId;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result == null) {
            return;
        }
        for (String field : result.split("&")) {
            // Fields without '=' are skipped; only the first '=' splits, so a value may itself
            // contain '='.
            int equals = field.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = field.substring(0, equals);
            String value = field.substring(equals + 1);
            if (removeBrackets) {
                // Example: "result_code=\"200\"&auth_code={abc}" gives resultCode 200 and authCode
                // abc.
                value = value.replaceAll("^[\"{]+|[\"}]+$", "");
            }
            switch (key) {
                case "result_code": resultCode = value; break;
                case "auth_code": authCode = value; break;
                case "alipay_open_id": alipayOpenId = value; break;
                case "user_id": userId = value; break;
                // Unknown keys are ignored; when a key repeats, the later value wins.
                default: break;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getAlipayOpenId() {
        return alipayOpenId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
