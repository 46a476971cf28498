/*
 * Resolves the server host and port once at class load from system properties with built-in
 * defaults, and getBaseUrl joins them when the port is non-empty.
 */
package im.potato.potato_sdk.utils;

import android.text.TextUtils;

public final class ServerConfig {
    public static boolean debugEnabled;
    public static String errorPrefix;
    private static String baseHost;
    private static String port;

    public static String getBaseUrl() {
        // A port of 8443 gives the host followed by ":8443", while an empty port gives the host
        // alone.
        if(TextUtils.isEmpty(port)){
            return baseHost;
        }else{
            return  baseHost + ":" + port;
        }
    }

    static {
        // The settings potato.server.host and potato.server.port point it at another server.
        baseHost = System.getProperty("potato.server.host", "https://oauth.sdk.example");
        port = System.getProperty("potato.server.port", "8443");
        errorPrefix = "$error:";
    }
}
