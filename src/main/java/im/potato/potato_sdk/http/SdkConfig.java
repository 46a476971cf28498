/*
 * Holds a name and value pair of strings, beside private static build settings that are fixed at
 * class load, where debugMode starts as false.
 */
package im.potato.potato_sdk.http;

public class SdkConfig{
    private static String packageName = "im.potato.potato_sdk";
    private static String buildType = "release";
    private static String suffix = "";
    private static int versionCode = 1;
    private static String versionName = "1.0";
    private static boolean debugMode;

    String name;
    String value;

    public SdkConfig() {
    }

    public SdkConfig(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
