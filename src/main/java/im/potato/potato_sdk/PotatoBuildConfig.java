/*
 * Holds fixed private build values: application id, release build type, version code 1 and version
 * name "1.0". No member exposes them.
 */
package im.potato.potato_sdk;

public final class PotatoBuildConfig {
  private static boolean debug;
  private static String applicationId = "im.potato.potato_sdk";
  private static String buildType = "release";
  private static String flavor = "";
  private static int versionCode = 1;
  private static String versionName = "1.0";
}
