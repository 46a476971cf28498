/*
 * Starts the login screen for a result. It records the calling activity, applies the locale,
 * settles the client id from manifest meta-data or from the argument, and checks for the installed
 * app. It then launches LoginActivity with request code 101 in both cases, and marks the intent
 * noinstall when the app is absent.
 */
package im.potato.potato_sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import im.potato.potato_sdk.LoginActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Login {

    public static void launchClientLogin(Activity activity){
        // An empty id means that only the manifest meta-data can supply one.
        launchClientLogin(activity, "");
    }

    public static void launchClientLogin(Activity activity, String clientId){
        if(activity == null){
            throw new IllegalArgumentException("activity is null");
        }

       LoginActivity.applicationContext = activity;
        LocalizedStrings.applyLocale(activity);
        Map<String, String> clientInfoMap = AppUtils.readClientIdFromMetaData(activity);
        boolean isPotatoClientID = clientInfoMap != null;
        // Meta-data wins over the argument. The emptiness test runs before trim, so an argument of
        // "  " passes and is stored as an empty string.
        if(!isPotatoClientID && !TextUtils.isEmpty(clientId)){
            // 如果没有metaData 使用SDK调用的ClientId
            isPotatoClientID = true;
            clientInfoMap = new HashMap<>();
            clientInfoMap.put("PotatoClientID", clientId.trim());
        }

        Intent intent = new Intent();
        intent.putExtra("isPotatoClientID", isPotatoClientID);

        List<String> classList = AppUtils.findPotatoApp(activity);
        if (classList == null) {
            intent.setClass(activity, LoginActivity.class);
            intent.putExtra("noinstall", true);
        } else {
            intent.setClass(activity, LoginActivity.class);
            if(clientInfoMap != null){
                intent.putExtra(IdentifierUtils.sClientIdKey, clientInfoMap.get("PotatoClientID"));
            }
        }

        activity.startActivityForResult(intent, IdentifierUtils.sClientLoginRequestCode);
    }
}
