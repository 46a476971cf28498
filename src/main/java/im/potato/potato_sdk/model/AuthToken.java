/*
 * Parses a token reply by itself rather than through BaseModel. It reads the same success, code
 * and message envelope and, on success, the access_token, expires_in, token_type and scope keys
 * from the data object. Any exception, including a malformed string or a missing data object,
 * turns the result into a failure with code -1 and a fixed message. parseJson returns this whether
 * parsing succeeds or fails, and the class implements Serializable.
 */
package im.potato.potato_sdk.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AuthToken implements Serializable {
    public String accessToken;
    public String expiresIn;
    public String tokenType;
    public String scope;
    public boolean success;
    public int code;
    public String message = "";

    public AuthToken parseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Missing keys default to false, 0 and an empty string, so the input {} yields a
            // failed result with code 0 and an empty message.
            success = jsonObject.optBoolean("success");
            code = jsonObject.optInt("code");
            message = jsonObject.optString("message");
            if (success) {
                JSONObject data = jsonObject.getJSONObject("data");
                accessToken = data.optString("access_token");
                // optString turns a numeric expires_in such as 7200 into the text "7200".
                expiresIn = data.optString("expires_in");
                tokenType = data.optString("token_type");
                scope = data.optString("scope");
                return this;
            } else {
                return this;
            }
        } catch (Exception e) {
            success = false;
            code = -1;
            message = "解析AuthToken错误";
            return this;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AuthToken{accessToken='");
        builder.append(this.accessToken);
        builder.append('\'');
        builder.append(", expiresIn='");
        builder.append(this.expiresIn);
        builder.append('\'');
        builder.append(", tokenType='");
        builder.append(this.tokenType);
        builder.append('\'');
        builder.append(", scope='");
        builder.append(this.scope);
        builder.append('\'');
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
