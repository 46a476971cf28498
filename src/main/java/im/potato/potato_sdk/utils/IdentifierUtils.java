/*
 * Keeps shared extra keys, the login request code and result codes as public static fields, which
 * any class can reassign.
 */
package im.potato.potato_sdk.utils;

public class IdentifierUtils {
    public static String sClientIdKey = "clientId";
    public static String sRequestCodeName = "REQUEST_CODE";
    public static int sClientLoginRequestCode = 101;
    public static String sTokenKey = "getToken";
    public static int sNoInstallPotato = -20;
    public static int sNoPotatoClientID = -21;
    public static int sOAuthFail = -22;
    public static int sNetError = 110;
}
