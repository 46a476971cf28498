/*
 * Parses a client-description reply. BaseModel's parseJson reads the envelope and keeps data, then
 * this override copies client_id, client_name, client_type, client_icon, redirect_uri and
 * description out of it as strings. An exception in that step marks the result failed with code -1
 * and the localized login-failure message. toString prints the six client fields only and leaves
 * out success, code and message.
 */
package im.potato.potato_sdk.model;

import im.potato.potato_sdk.log.Logger;
import im.potato.potato_sdk.utils.LocalizedStrings;

public final class ThirdPartyClient extends BaseModel{
    public String clientId;
    public String clientName;
    private String clientType;
    public String clientIcon;
    public String redirectUri;
    private String description;

    @Override
    public final BaseModel parseJson(String str) {
        super.parseJson(str);
        try {
            // When success is false the fields keep their earlier values, which are null for a new
            // object.
            if (success) {
                // optString returns an empty string for a missing key, so an absent field becomes
                // "" rather than null.
                clientId = getData().optString("client_id");
                clientName = getData().optString("client_name");
                clientType = getData().optString("client_type");
                clientIcon = getData().optString("client_icon");
                redirectUri = getData().optString("redirect_uri");
                description = getData().optString("description");
                return this;
            }
            return this;
        } catch (Exception e) {
            success = false;
            code = -1;
            message = LocalizedStrings.loginFailed;
            Logger.log("解析 ThirdPartyClient 错误" + str + " -" + e.getMessage());
            e.printStackTrace();
            return this;
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ThirdPartyClient{clientId='");
        builder.append(this.clientId);
        builder.append('\'');
        builder.append(", clientName='");
        builder.append(this.clientName);
        builder.append('\'');
        builder.append(", clientType='");
        builder.append(this.clientType);
        builder.append('\'');
        builder.append(", clientIcon='");
        builder.append(this.clientIcon);
        builder.append('\'');
        builder.append(", redirectUuri='");
        builder.append(this.redirectUri);
        builder.append('\'');
        builder.append(", description='");
        builder.append(this.description);
        builder.append('\'');
        builder.append('}');
        return builder.toString();
    }
}
