/*
 * Holds user-facing texts as public static strings with English defaults, and applyLocale swaps
 * them all to Chinese when the country of the device locale is CN.
 */
package im.potato.potato_sdk.utils;

import android.content.Context;

public final class  LocalizedStrings {
    private static String language;
    private static String countryCode;

    public static String installHint = "Please install the latest version of Potato";

    public static String loggingText = "Logging";
    public static String loginFailed = "Login Failed";
    public static String clientIdMissing = "PotatoClientID is null";

    public static String cancel="Cancle";
    public static String appTitle="Potato Login";
    public static String permissionHint="After logging in, the developer will get the following permissions";
    public static String authorizing="Authorizing...";
    public static String publicInfoPermission="\tGet your public information (nickname, avatar, etc.)";

    public static void applyLocale(Context context) {
        // There is no else branch, so once switched the texts stay Chinese for the process even if
        // a later call sees another country. Other classes read these fields at the moment they
        // build a message, so this must run before them for the chosen language to show.
        if(context.getResources().getConfiguration().locale.getCountry().equals("CN")){
            installHint = "请安装最新版本的Potato";
            loggingText = "登录中";
            loginFailed = "登录失败";
            clientIdMissing = "请配置PotatoClientID";
            cancel = "取消";
            appTitle = "Potato登录";
            permissionHint = "登录后开发者将获得以下权限";
            authorizing = "正在授权...";
            publicInfoPermission = "\t获得你公开信息 (昵称、头像等)";
        }
    }

}
