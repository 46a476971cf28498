/*
 * Parses a user-info reply through BaseModel's envelope parsing. On success it reads the data
 * object's open_id, username, phone, country_code and photo_url keys, and any exception turns the
 * result into a failure with code -1 and a fixed message.
 */
package im.potato.potato_sdk.model;

public final class UserInfo extends BaseModel{
    private String openId;
    private String username;
    private String phone;
    private String countryCode;
    private String photoUrl;

    @Override
    public final BaseModel parseJson(String str) {
        super.parseJson(str);
        try {
            if (success) {
                getData().optString("open_id");
                getData().optString("username");
                getData().optString("phone");
                getData().optString("country_code");
                getData().optString("photo_url");
            }
            return this;
        } catch (Exception e) {
            success = false;
            code = -1;
            message = "解析UserInfo错误";
            return this;
        }
    }
}
