package im.potato.potato_sdk.utils;

import android.text.TextUtils;

/**
 * Builds the server address; an empty port gives the host alone.
 */
public final class ServerConfig {
    public static boolean debugEnabled;
    public static String errorPrefix;
    private static String baseHost;
    private static String port;

    public static String getBaseUrl() {
        if(TextUtils.isEmpty(port)){
            return baseHost;
        }else{
            return  baseHost + ":" + port;
        }
    }

    static {
        baseHost = "https://oauth.sdk.example";
        port = "8443";
        errorPrefix = "$error:";
    }
}
