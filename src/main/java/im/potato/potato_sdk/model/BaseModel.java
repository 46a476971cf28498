package im.potato.potato_sdk.model;

import im.potato.potato_sdk.log.Logger;
import im.potato.potato_sdk.utils.LocalizedStrings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common response envelope; subclasses read their fields from data after calling super.
 */
public class BaseModel {
    public boolean success;
    public int code;
    public String message = "";
    private JSONObject data;

    /**
     * Data stays unchanged when success is false, so it may still hold a previous response or be
     * null.
     */
    public BaseModel parseJson(String str) {
        BaseModel baseResult = this;
        try {
            JSONObject jsonObject = new JSONObject(str);
            baseResult.success = jsonObject.optBoolean("success");
            baseResult.code = jsonObject.optInt("code");
            baseResult.message = jsonObject.optString("message");
            if (baseResult.success) {
                baseResult.data = jsonObject.getJSONObject("data");
                return baseResult;
            }
            return baseResult;
        } catch (JSONException e) {
            baseResult.success = false;
            baseResult.code = -1;
            baseResult.message = LocalizedStrings.loginFailed;
            Logger.log("BaseModel parseJson:" + e.getMessage());
            e.printStackTrace();
            return baseResult;
        }
    }

    protected final JSONObject getData() {
        return data;
    }
}
