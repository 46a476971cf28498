package im.potato.potato_sdk.model;

/**
 * User profile reply.
 */
public final class UserInfo extends BaseModel{
    private String openId;
    private String username;
    private String phone;
    private String countryCode;
    private String photoUrl;

    @Override
    public final BaseModel parseJson(String str) {
        UserInfo result = this;
        super.parseJson(str);
        try {
            if (result.success) {
                // The values read here are not stored, so the fields stay null.
                result.getData().optString("open_id");
                result.getData().optString("username");
                result.getData().optString("phone");
                result.getData().optString("country_code");
                result.getData().optString("photo_url");
            }
            return result;
        } catch (Exception e) {
            result.success = false;
            result.code = -1;
            result.message = "解析UserInfo错误";
            return result;
        }
    }
}
