/*
 * Reads an authorization reply in two steps: BaseModel's parseJson fills success, code and message
 * and keeps the data object, then this override copies session_id, client_id and expire out of it.
 * Any exception in the second step marks the reply failed with code -1 and the localized
 * login-failure text.
 */
package im.potato.potato_sdk.model;

import im.potato.potato_sdk.log.Logger;
import im.potato.potato_sdk.utils.LocalizedStrings;

public final class ApplyAuth extends BaseModel{
    private String clientId;
    public String sessionId;
    private long expire;

    @Override
    public final BaseModel parseJson(String str) {
        super.parseJson(str);
        try {
            // After the super call, success is true only when data was also read in that call, so
            // getData() is non-null here.
            if (success) {
                sessionId = getData().optString("session_id");
                clientId = getData().optString("client_id");
                // optLong gives 0 when expire is missing or not numeric.
                expire = getData().optLong("expire");
                return this;
            }
            return this;
        } catch (Exception e) {
            success = false;
            code = -1;
            // The text is read at this moment, so it follows whichever language
            // LocalizedStrings.applyLocale last set.
            message = LocalizedStrings.loginFailed;
            Logger.log("解析ApplyAuth 错误:" + str + "-" + e.getMessage());
            e.printStackTrace();
            return this;
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApplyAuth{id='");
        builder.append(this.sessionId);
        builder.append('\'');
        builder.append(", clientId='");
        builder.append(this.clientId);
        builder.append('\'');
        builder.append(", expire=");
        builder.append(this.expire);
        builder.append(", success=");
        builder.append(this.success);
        builder.append(", code=");
        builder.append(this.code);
        builder.append(", message='");
        builder.append(this.message);
        builder.append('\'');
        builder.append('}');
        return builder.toString();
    }
}
