package im.potato.potato_sdk.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Token response; parseJson fills this same instance and returns it.
 */
public class AuthToken implements Serializable {
    public String accessToken;
    public String expiresIn;
    public String tokenType;
    public String scope;
    public boolean success;
    public int code;
    public String message = "";

    /**
     * Access fields are read only when success is true; otherwise they keep their earlier values.
     */
    public AuthToken parseJson(String json) {
        AuthToken  token = this;
        try {
            JSONObject jsonObject = new JSONObject(json);
            token.success = jsonObject.optBoolean("success");
            token.code = jsonObject.optInt("code");
            token.message = jsonObject.optString("message");
            if (token.success) {
                // getJSONObject throws if data is missing, which lands in the catch block below.
                JSONObject data = jsonObject.getJSONObject("data");
                token.accessToken = data.optString("access_token");
                token.expiresIn = data.optString("expires_in");
                token.tokenType = data.optString("token_type");
                token.scope = data.optString("scope");
                return token;
            } else {
                return token;
            }
        } catch (Exception e) {
            token.success = false;
            token.code = -1;
            token.message = "解析AuthToken错误";
            return token;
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
