package host;

import static host.Host.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.belvalor.MainManager;
import com.belvalor.managers.AlbumManager;
import com.belvalor.managers.GadgetsManager;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.OutputStream;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renvilio.bojue.porcdxbl.wxapi.WXEntryActivity;

/**
 * The app's start: AppActivity under Robolectric, with SwtestApp from the manifest as its
 * application. It then plays the host's part for each job (the Lua side and the apps and servers
 * around the game) and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());

        // WeChat login: Lua names its callback, WeChat answers the login to WXEntryActivity.
        MainManager.setWxEntryCallback(1);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-4711";
        resp.state = "login";
        WXEntryActivity entry = Host.sendWeChatResp(activity, resp, WXEntryActivity.class);
        System.out.println("WeChat login reached Lua: " + lua(1) + ", entry finished: " + entry.isFinishing());

        // App info and clipboard, asked from the GL thread.
        GadgetsManager gadgets = GadgetsManager.getInstance();
        System.out.println("clipboard (empty): '" + Host.fromLua(activity, gadgets::readClipBoard) + "'");
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", "copied in another app"));
        System.out.println("clipboard: '" + Host.fromLua(activity, gadgets::readClipBoard) + "'");
        System.out.println("versionBuild " + Host.fromLua(activity, gadgets::getVersionBuild) + ", versionCode "
                + Host.fromLua(activity, gadgets::getVersionCode) + ", package " + Host.fromLua(activity, gadgets::getPackageName)
                + ", app name " + Host.fromLua(activity, gadgets::getAppName));

        // APK download from a loopback server, a download that fails, and an install of a file already there.
        byte[] apkBytes = new byte[20000];
        HttpServer apkServer = Host.server(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/game.apk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apkBytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(apkBytes);
            }
        });
        String apkUrl = "http://127.0.0.1:" + apkServer.getAddress().getPort();
        String apkPath = new File(activity.getFilesDir(), "update/game.apk").getPath();
        Host.fromLua(activity, () -> { gadgets.downloadAndInstallApk(apkUrl + "/game.apk", apkPath, 2, 3); return true; });
        System.out.println("download onComplete reached Lua: '" + lua(2) + "', " + gadgets.getApkDownloadAlready() + " of "
                + gadgets.getApkDownloadTotal() + " bytes, install: " + shadowOf(activity).getNextStartedActivity());
        Host.fromLua(activity, () -> { gadgets.downloadAndInstallApk(apkUrl + "/missing.apk", apkPath, 4, 5); return true; });
        System.out.println("failed download's onError reached Lua: '" + lua(5) + "'");
        Host.fromLua(activity, () -> { gadgets.installApk(apkPath); return true; });
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        System.out.println("installApk: " + shadowOf(activity).getNextStartedActivity());
        apkServer.stop(0);

        // Album permission: asked, granted by the user, then denied on a second ask.
        AlbumManager album = AlbumManager.getInstance();
        Host.fromLua(activity, () -> { album.reqAlbumAuthorization(6); return true; });
        Host.answerPermissions(activity, true);
        System.out.println("album granted, Lua received: " + lua(6) + ", isAlbumReadAllow " + album.isAlbumReadAllow());
        Host.fromLua(activity, () -> { album.reqAlbumAuthorization(7); return true; });
        Host.answerPermissions(activity, false);
        System.out.println("album denied, Lua received: " + lua(7) + ", isAlbumReadAllow " + album.isAlbumReadAllow());
        album.jump2AlbumAuthorization();
        System.out.println("jump2AlbumAuthorization opened: " + shadowOf(activity).getNextStartedActivity());
    }
}
