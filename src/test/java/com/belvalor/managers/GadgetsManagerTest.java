/*
 * Tests the GadgetsManager singleton as Lua calls it through Host.fromLua. The calls under test
 * are clipboard reading, app info read from the manifest and then cached, and APK download
 * followed by an install intent built with FileProvider. The failed-download path and installApk
 * without a callback are covered too. A local HTTP server started for each test serves the fake
 * APK at /game.apk and answers 404 for every other path, and url() builds addresses on its port.
 * Lua results are read with Host.lua or from the Cocos2dxLuaJavaBridge log.
 */
package com.belvalor.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import host.Host;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GadgetsManagerTest {

    private AppActivity activity;
    private GadgetsManager gadgets;
    private HttpServer server;
    /**
     * Arbitrary bytes that are only counted and compared byte for byte, never parsed as a package;
     * the string has 29 bytes.
     */
    private final byte[] apk = "apk bytes, not a real package".getBytes();

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        gadgets = GadgetsManager.getInstance();
        // FileProvider keeps its roots for the process; each test here has a data folder of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = Host.server(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/game.apk");
            // A length of -1 tells HttpServer that no body follows the 404; the 200 declares the
            // exact byte count.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(apk);
            }
        });
    }

    @After
    public void stop() {
        // Stops with no delay so each test's server is gone before the next one starts.
        server.stop(0);
    }

    private String url(String path) {
        // The server picks its own port at start, which is read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void readClipBoardGivesTheFirstTextOrNothing() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.clearPrimaryClip();
        // An empty clipboard gives an empty string, not null.
        assertEquals("", Host.fromLua(activity, gadgets::readClipBoard));
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "pasted"));
        assertEquals("pasted", Host.fromLua(activity, gadgets::readClipBoard));
    }

    @Test
    public void appInfoComesFromTheManifestAndIsCached() throws Exception {
        // The values come from the manifest: version name, version code as a string, package name
        // and app label.
        assertEquals("1.0.0", Host.fromLua(activity, gadgets::getVersionBuild));
        assertEquals("1", Host.fromLua(activity, gadgets::getVersionCode));
        assertEquals("renvilio.bojue.porcdxbl", Host.fromLua(activity, gadgets::getPackageName));
        assertEquals("Porcdxbl", Host.fromLua(activity, gadgets::getAppName));
        // Cached: a second ask answers without the UI thread, which does not run here.
        CompletableFuture<String> again = CompletableFuture.supplyAsync(() -> gadgets.getVersionBuild() + gadgets.getVersionCode()
                + gadgets.getPackageName() + gadgets.getAppName());
        // The four cached values concatenate to "1.0.0", "1", the package name and "Porcdxbl" in
        // that order.
        assertEquals("1.0.01renvilio.bojue.porcdxblPorcdxbl", again.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void downloadAndInstallApkSavesCountsInstallsAndTellsLua() throws Exception {
        File dest = new File(activity.getCacheDir(), "dl/game.apk");
        Host.fromLua(activity, () -> { gadgets.downloadAndInstallApk(url("/game.apk"), dest.getPath(), 401, 402); return true; });
        // The success callback 401 receives an empty payload; 402 is the error callback.
        assertEquals("", Host.lua(401));
        assertArrayEquals(apk, Files.readAllBytes(dest.toPath()));
        // Once the download completes, the total and the downloaded count both equal the 29 served
        // bytes.
        assertEquals(apk.length, gadgets.getApkDownloadTotal());
        assertEquals(apk.length, gadgets.getApkDownloadAlready());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI is the package name plus ".fileprovider", then the "cache" root for the
        // cache directory, then dl/game.apk; the dl folder did not exist beforehand, so the
        // download has to create it.
        assertEquals("content://renvilio.bojue.porcdxbl.fileprovider/cache/dl/game.apk", install.getDataString());
    }

    @Test
    public void aFailedDownloadCallsOnErrorOnly() {
        File dest = new File(activity.getCacheDir(), "missing.apk");
        Host.fromLua(activity, () -> { gadgets.downloadAndInstallApk(url("/missing.apk"), dest.getPath(), 403, 404); return true; });
        // The 404 reaches the error callback 404 with an empty payload.
        assertEquals("", Host.lua(404));
        // No install intent is started after a failure.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        Host.idleUntil(() -> true);
        // The entry "403:" would be the success callback with an empty payload, and it must be
        // absent.
        assertEquals(false, Cocos2dxLuaJavaBridge.received().contains("403:"));
    }

    @Test
    public void installApkInstallsAndNotifiesNobody() throws Exception {
        File apkFile = new File(activity.getFilesDir(), "game.apk");
        Files.write(apkFile.toPath(), apk);
        int before = Cocos2dxLuaJavaBridge.received().size();
        Host.fromLua(activity, () -> { gadgets.installApk(apkFile.getPath()); return true; });
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Files in the files directory map to the "files" root of the provider.
        assertEquals("content://renvilio.bojue.porcdxbl.fileprovider/files/game.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        Thread.sleep(100);
        // installApk sends nothing to Lua.
        assertEquals(before, Cocos2dxLuaJavaBridge.received().size());
    }
}
