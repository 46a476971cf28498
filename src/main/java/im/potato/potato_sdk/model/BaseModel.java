/*
 * Parses the common reply envelope of success flag, code and message, and on success keeps the
 * nested data object for subclasses to read through getData().
 */
package im.potato.potato_sdk.model;

import im.potato.potato_sdk.log.Logger;
import im.potato.potato_sdk.utils.LocalizedStrings;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel {
    public boolean success;
    public int code;
    public String message = "";
    private JSONObject data;

    public BaseModel parseJson(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            success = jsonObject.optBoolean("success");
            code = jsonObject.optInt("code");
            message = jsonObject.optString("message");
            if (success) {
                // getJSONObject throws when data is missing or is not an object, and the catch
                // then sets success back to false, so success true always comes with data read in
                // this call.
                data = jsonObject.getJSONObject("data");
                return this;
            }
            return this;
        } catch (JSONException e) {
            success = false;
            code = -1;
            message = LocalizedStrings.loginFailed;
            Logger.log("BaseModel parseJson:" + e.getMessage());
            e.printStackTrace();
            return this;
        }
    }

    protected final JSONObject getData() {
        return data;
    }
}
