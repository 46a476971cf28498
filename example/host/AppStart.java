/*
 * Drives the game's activity under Robolectric and plays every outside party in turn: Lua calling
 * in from the GL thread, the WeChat SDK answering a login, the user answering permission prompts,
 * web pages, loopback HTTP servers and a login server. Most steps pair Host.fromLua, which runs a
 * call on the GL thread and pumps the main looper until a non-null result comes back, with
 * Host.lua, which pumps until the bridge's received list holds an entry "id:value" for a callback
 * id. The steps share static SDK state, JVM system properties and the activity's started-intent
 * queue, so their order matters: later sections read web views, proxies and intents that earlier
 * ones left behind.
 */
package host;

import static host.Host.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.webkit.WebView;

import com.belvalor.Imh5SDKNew;
import com.belvalor.Imh5Sdk;
import com.belvalor.MainManager;
import com.belvalor.managers.AlbumManager;
import com.belvalor.managers.GadgetsManager;
import com.belvalor.taijidun.TaiJiDunManager;
import com.solritix.libguandujni.Guandu;
import com.solritix.libguandujni.GuanduJsInterface;
import com.solritix.libguandujni.GuanduWebViewClient;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tpns.dataacquisition.identifier.LogUtil;
import com.tencent.tpns.dataacquisition.identifier.OaidHelper;
import com.tencent.tpns.dataacquisition.identifier.QimeiHelper;
import com.tencent.tpns.dataacquisition.identifier.TuringDidHelper;

import im.potato.potato_sdk.LoginActivity;
import im.potato.potato_sdk.utils.IdentifierUtils;
import im.potato.potato_sdk.utils.Login;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.soundthread.SoundItem;
import org.cocos2dx.lib.soundthread.SoundThread;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.SDKHelper;
import org.robolectric.shadows.ShadowToast;
import standin.PotatoLoginServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renvilio.bojue.porcdxbl.wxapi.WXEntryActivity;

/**
 * The app's start: AppActivity under Robolectric, with SwtestApp from the manifest as its
 * application. It then plays the host's part for each feature (the Lua side and the apps and servers
 * around the game) and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Results are printed rather than asserted, so a failing step shows up only as an exception or
     * as the AssertionError that the Host helpers throw after 10 seconds of waiting.
     */
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so later steps find its
        // views attached and its lifecycle running.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());

        // WeChat login: Lua names its callback, WeChat answers the login to WXEntryActivity.
        MainManager.setWxEntryCallback(1);
        // Callback id 1 was registered just above, so the code and state carried here should end
        // up in the first bridge entry starting with "1:", which lua(1) waits for.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-4711";
        resp.state = "login";
        // sendWeChatResp packs resp into a bundle, sends it from a context that reports the
        // messaging app's package name, then builds WXEntryActivity from the intent that send
        // started, adding the token extra.
        WXEntryActivity entry = Host.sendWeChatResp(activity, resp, WXEntryActivity.class);
        System.out.println("WeChat login reached Lua: " + lua(1) + ", entry finished: " + entry.isFinishing());

        // App info and clipboard, asked from the GL thread.
        GadgetsManager gadgets = GadgetsManager.getInstance();
        // Reading first shows the empty case. fromLua polls until its result is non-null, so a
        // getter that returned null would end in the 10-second timeout instead of printing "null".
        System.out.println("clipboard (empty): '" + Host.fromLua(activity, gadgets::readClipBoard) + "'");
        // The clip is set from the test thread, as another app would set it, and not through the
        // GL thread.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", "copied in another app"));
        System.out.println("clipboard: '" + Host.fromLua(activity, gadgets::readClipBoard) + "'");
        // Each getter is a separate GL-thread round trip through fromLua.
        System.out.println("versionBuild " + Host.fromLua(activity, gadgets::getVersionBuild) + ", versionCode "
                + Host.fromLua(activity, gadgets::getVersionCode) + ", package " + Host.fromLua(activity, gadgets::getPackageName)
                + ", app name " + Host.fromLua(activity, gadgets::getAppName));

        // APK download from a loopback server, a download that fails, and an install of a file already there.
        byte[] apkBytes = new byte[20000];
        // The handler answers 200 with 20000 zero bytes only for /game.apk; every other path gets
        // 404.
        HttpServer apkServer = Host.server(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/game.apk");
            // A length of -1 tells HttpServer that no body follows, while 0 would mean a chunked
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apkBytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Closing the stream in both cases ends the exchange, so the client never waits on
                // a 404.
                if (found) out.write(apkBytes);
            }
        });
        // Host.server binds port 0, which asks the system for a free port, so the actual port is
        // read back here.
        String apkUrl = "http://127.0.0.1:" + apkServer.getAddress().getPort();
        String apkPath = new File(activity.getFilesDir(), "update/game.apk").getPath();
        // The lambda returns true because fromLua needs a non-null value to stop waiting. Ids 2
        // and 3 are the two callbacks handed to the download, and lua(2) waits for the first one.
        Host.fromLua(activity, () -> { gadgets.downloadAndInstallApk(apkUrl + "/game.apk", apkPath, 2, 3); return true; });
        // getNextStartedActivity removes the intent from the queue, so the install check further
        // down sees only the intent that installApk starts.
        System.out.println("download onComplete reached Lua: '" + lua(2) + "', " + gadgets.getApkDownloadAlready() + " of "
                + gadgets.getApkDownloadTotal() + " bytes, install: " + shadowOf(activity).getNextStartedActivity());
        // The same target path is reused with a URL the server answers with 404, and lua(5) waits
        // on the second callback id.
        Host.fromLua(activity, () -> { gadgets.downloadAndInstallApk(apkUrl + "/missing.apk", apkPath, 4, 5); return true; });
        System.out.println("failed download's onError reached Lua: '" + lua(5) + "'");
        Host.fromLua(activity, () -> { gadgets.installApk(apkPath); return true; });
        // peek leaves the intent queued, so polling with it lets the next line still take the
        // install intent.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        System.out.println("installApk: " + shadowOf(activity).getNextStartedActivity());
        // A delay of 0 stops the server at once without waiting for open exchanges.
        apkServer.stop(0);

        // Album permission: asked, granted by the user, then denied on a second ask.
        AlbumManager album = AlbumManager.getInstance();
        // answerPermissions grants or denies the permissions of the newest request and delivers
        // the result through the "@android:requestPermissions:" path, which the platform uses to
        // call onRequestPermissionsResult.
        Host.fromLua(activity, () -> { album.reqAlbumAuthorization(6); return true; });
        Host.answerPermissions(activity, true);
        System.out.println("album granted, Lua received: " + lua(6) + ", isAlbumReadAllow " + album.isAlbumReadAllow());
        // The second request replaces the first as the newest one, so the denial applies to it.
        // Because answerPermissions also updates the application's grants, isAlbumReadAllow
        // reflects the denial.
        Host.fromLua(activity, () -> { album.reqAlbumAuthorization(7); return true; });
        Host.answerPermissions(activity, false);
        System.out.println("album denied, Lua received: " + lua(7) + ", isAlbumReadAllow " + album.isAlbumReadAllow());
        // The settings jump is called on the test thread directly, and the intent it starts is
        // taken next.
        album.jump2AlbumAuthorization();
        System.out.println("jump2AlbumAuthorization opened: " + shadowOf(activity).getNextStartedActivity());

        // H5 page over the game: created hidden, shown in portrait, talking with Lua both ways.
        Host.fromLua(activity, () -> { Imh5Sdk.createWebView("https://h5.game.test/im/index.html", 8); return true; });
        // The web view is created later than the GL call returns, so the static field is polled
        // until it is set.
        Host.idleUntil(() -> Imh5Sdk.mWebView != null);
        WebView page = Imh5Sdk.mWebView;
        System.out.println("H5 page loads " + shadowOf(page).getLastLoadedUrl() + ", visible " + Host.fromLua(activity, Imh5Sdk::isWebViewVisiable));
        // Showing the page and sending it a message in one GL call makes the message follow the
        // show. The shadow's last evaluated script then shows what the page ran.
        Host.fromLua(activity, () -> { Imh5Sdk.showWKWebView(true); Imh5Sdk.sendMessage("onGameMessage('hello page')"); return true; });
        Host.idleUntil(Imh5Sdk::isWebViewVisiable);
        System.out.println("H5 shown: " + page.getLayoutParams().width + "x" + page.getLayoutParams().height + ", orientation "
                + activity.getRequestedOrientation() + ", page ran: " + shadowOf(page).getLastEvaluatedJavascript());
        // The object registered as "GameBridge" is called directly, the way the page's JavaScript
        // would call it, but from the test thread.
        Imh5Sdk.Imh5JsInterface gameBridge = (Imh5Sdk.Imh5JsInterface) shadowOf(page).getJavascriptInterface("GameBridge");
        gameBridge.sendMessage("{\"action\":\"chat\",\"text\":\"hi\"}");
        System.out.println("page's message reached Lua: " + lua(8));
        // The fault-tolerant version is raised above the running SDK level only around the
        // imInputState message and is set back to M right after the relayout.
        Imh5Sdk.setFaultTolerantVersion(android.os.Build.VERSION.SDK_INT + 1);
        gameBridge.sendMessage("{\"action\":\"imInputState\"}");
        // Child 0 of the content frame is the view whose height is polled until the relayout gives
        // it a positive value.
        android.view.View frame = page.getRootView().findViewById(android.R.id.content);
        Host.idleUntil(() -> ((android.view.ViewGroup) frame).getChildAt(0).getLayoutParams().height > 0);
        System.out.println("keyboard relayout: game frame height " + ((android.view.ViewGroup) frame).getChildAt(0).getLayoutParams().height);
        Imh5Sdk.setFaultTolerantVersion(android.os.Build.VERSION_CODES.M);
        // chooseFiles calls the chrome client's onShowFileChooser in multiple-selection mode with
        // the given accept types. The callback prints whatever Uris the page would receive.
        Host.chooseFiles(page, uris -> System.out.println("page received upload: " + Arrays.toString(uris)), "image/*");
        // The chooser is the activity started for result, and its EXTRA_INTENT holds the inner
        // pick intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("image chooser started: " + chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
        // receiveResult answers that exact intent with one content Uri, which should reach the
        // callback passed to chooseFiles.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/12")));
        // The width, height and orientation are printed again after hiding so they can be compared
        // with the shown state.
        Host.fromLua(activity, () -> { Imh5Sdk.hideWKWebView(); return true; });
        Host.idleUntil(() -> !Imh5Sdk.isWebViewVisiable());
        System.out.println("H5 hidden: " + page.getLayoutParams().width + "x" + page.getLayoutParams().height + ", orientation " + activity.getRequestedOrientation());

        // Keyed H5 pages: two at once, each with its own Lua callback, and a media upload.
        Host.fromLua(activity, () -> {
            // Both keyed pages are created in one GL call, with callbacks 9 and 10.
            Imh5SDKNew.createWebViewByKey("chat", "https://h5.game.test/chat", 9);
            Imh5SDKNew.createWebViewByKey("shop", "https://h5.game.test/shop", 10);
            return true;
        });
        // The wait ends when the first page's parent holds three children. Indexes 1 and 2 are
        // then read as chat and shop, in the order they were created.
        Host.idleUntil(() -> page.getParent() != null && ((android.view.ViewGroup) page.getParent()).getChildCount() == 3);
        android.view.ViewGroup gameFrame = (android.view.ViewGroup) page.getParent();
        WebView chat = (WebView) gameFrame.getChildAt(1), shop = (WebView) gameFrame.getChildAt(2);
        // One GL call shows both pages, loads a new URL into shop and sends a script to chat. The
        // printout checks each effect.
        Host.fromLua(activity, () -> {
            Imh5SDKNew.showWKWebViewByKey("chat", true);
            Imh5SDKNew.showWKWebViewByKey("shop", false);
            Imh5SDKNew.loadUrl("shop", "https://h5.game.test/shop/cart");
            Imh5SDKNew.sendMessageByKey("chat", "onGameMessage('to chat')");
            return true;
        });
        Host.idleUntil(() -> Imh5SDKNew.isHasWebViewVisiable() && Imh5SDKNew.isWebViewVisiableByKey("shop"));
        System.out.println("chat visible " + Imh5SDKNew.isWebViewVisiableByKey("chat") + " ran " + shadowOf(chat).getLastEvaluatedJavascript()
                + "; shop visible " + Imh5SDKNew.isWebViewVisiableByKey("shop") + " at " + shadowOf(shop).getLastLoadedUrl());
        ((Imh5SDKNew.Imh5JsInterface) shadowOf(chat).getJavascriptInterface("GameBridge")).sendMessage("{\"action\":\"chat\"}");
        ((Imh5SDKNew.Imh5JsInterface) shadowOf(shop).getJavascriptInterface("GameBridge")).sendMessage("{\"action\":\"buy\"}");
        // Each page's GameBridge reaches its own callback id, which shows that the keyed pages
        // keep separate callbacks.
        System.out.println("chat's message reached Lua " + lua(9) + ", shop's reached Lua " + lua(10));
        // Only chat is hidden; shop stays visible for the upload that follows.
        Host.fromLua(activity, () -> { Imh5SDKNew.hideWKWebViewByKey("chat"); return true; });
        Host.idleUntil(() -> !Imh5SDKNew.isWebViewVisiableByKey("chat"));
        Host.chooseFiles(shop, uris -> System.out.println("shop received upload: " + Arrays.toString(uris)), "*/*");
        Intent media = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("media chooser offers " + media.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) + " and "
                + Arrays.toString(media.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)));
        shadowOf(activity).receiveResult(media, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/3")));
        Host.fromLua(activity, () -> { Imh5SDKNew.hideWKWebViewByKey("shop"); return true; });
        // Hiding shop leaves no keyed page visible, so the wait ends only when both are hidden.
        Host.idleUntil(() -> !Imh5SDKNew.isHasWebViewVisiable());
        System.out.println("keyed pages hidden, orientation " + activity.getRequestedOrientation());

        // Alipay: a payment (the stand-in never pays), a sign-in, one with no auth info, and payment pages.
        Host.fromLua(activity, () -> { SDKHelper.rechargeAlipay("app_id=2021&biz_content={\"total_amount\":\"6.00\"}", 11, 12); return true; });
        // Id 12 is the error callback, and the toast shows what the player is told.
        System.out.println("recharge: onError reached Lua '" + lua(12) + "', toast " + ShadowToast.getTextOfLatestToast());
        Host.fromLua(activity, () -> { SDKHelper.authAlipay("apiname=com.alipay.account.auth&target_id=player-7", 13, 14); return true; });
        System.out.println("auth: onSuccess reached Lua '" + lua(13) + "', toast " + ShadowToast.getTextOfLatestToast());
        // An empty auth string takes the error callback, id 16.
        Host.fromLua(activity, () -> { SDKHelper.authAlipay("", 15, 16); return true; });
        System.out.println("auth with no info: onError reached Lua '" + lua(16) + "', toast " + ShadowToast.getTextOfLatestToast());
        // rechargeAlipayH5 returns whether it takes over the URL; a Boolean false is still
        // non-null, so fromLua returns it. The cashier URL carries an encoded return_url that
        // lua(17) waits for.
        boolean taken = Host.fromLua(activity, () -> SDKHelper.rechargeAlipayH5(
                "https://mclient.alipay.com/cashier/mobilepay.htm?trade_no=42&return_url=https%3A%2F%2Fgame.test%2Fpaid", 17));
        // A URL outside the payment host checks the false case; id 18 is never waited on.
        boolean other = Host.fromLua(activity, () -> SDKHelper.rechargeAlipayH5("https://game.test/shop", 18));
        System.out.println("H5 payment taken over " + taken + ", return URL reached Lua " + lua(17) + "; other URL taken over " + other
                + "; SDK type '" + SDKHelper.getSDKType() + "'");

        // Captcha: no-sense mode, default mode, an empty captcha id, and a type it doesn't know.
        Host.fromLua(activity, () -> { AppActivity.verifyCodeManager.openVerifyCodeView(19, 1, "captcha-id-1"); return true; });
        // No-sense mode is expected to call id 19 twice, so the wait counts entries starting with
        // "19:"; lua() would return only the first.
        Host.idleUntil(() -> Cocos2dxLuaJavaBridge.received().stream().filter(c -> c.startsWith("19:")).count() == 2);
        Host.fromLua(activity, () -> { AppActivity.verifyCodeManager.openVerifyCodeView(20, 2, "captcha-id-2"); return true; });
        Host.idleUntil(() -> Cocos2dxLuaJavaBridge.received().stream().filter(c -> c.startsWith("20:")).count() == 2);
        Host.fromLua(activity, () -> { AppActivity.verifyCodeManager.openVerifyCodeView(21, 1, ""); return true; });
        // Only the first entry for id 21 is awaited here; its value is dropped because the listing
        // below prints it.
        lua(21);
        Host.fromLua(activity, () -> { AppActivity.verifyCodeManager.openVerifyCodeView(22, 3, "captcha-id-3"); return true; });
        // The unknown type 3 gets no wait of its own: the wait is for "release:21", after which
        // the entries are listed.
        Host.idleUntil(() -> Cocos2dxLuaJavaBridge.received().contains("release:21"));
        System.out.println("captcha, Lua received:");
        // The pattern keeps full entries for ids 19 to 22 and release entries for 19 to 21, in the
        // order the bridge received them.
        Cocos2dxLuaJavaBridge.received().stream().filter(c -> c.matches("(19|20|21|22):.*|release:(19|20|21)")).forEach(c -> System.out.println("  " + c));

        // Security shield: load the library, then ask it for localhost and for a name that doesn't resolve.
        TaiJiDunManager.getInstance().initEx(activity, 23, 24);
        // initEx runs on the test thread, not through fromLua, and id 23 is its success callback.
        System.out.println("TaiJiDun init reached Lua: " + lua(23));
        Host.fromLua(activity, () -> { TaiJiDunManager.getInstance().getSecurityServerIPAndPort("http://localhost:8080/login", Guandu.IPPROTO_TCP, 25, 26); return true; });
        System.out.println("security server for localhost: " + lua(25));
        // Names under .invalid are reserved and never resolve, which gives the failing lookup; the
        // printout shows what reaches id 27.
        Host.fromLua(activity, () -> { TaiJiDunManager.getInstance().getSecurityServerIPAndPort("no-such-host.invalid", Guandu.IPPROTO_TCP, 27, 28); return true; });
        System.out.println("security server for a name that doesn't resolve: " + lua(27));

        // Web client with a cache: a page's requests to a link-local host, answered by a loopback site.
        GameSite site = new GameSite();
        // useAsProxy sets http.proxyHost and http.proxyPort for the whole JVM, so plain-HTTP
        // requests for the link-local GameSite.HOST reach the loopback site. The address itself is
        // never contacted.
        site.useAsProxy();
        WebView web = new WebView(activity);
        GuanduWebViewClient client = new GuanduWebViewClient(activity, web);
        // shouldInterceptRequest is called directly, as WebView would call it. A URL ending in
        // ".html" makes webRequest report a main-frame request.
        String html = Host.body(client.shouldInterceptRequest(web, Host.webRequest("GET", GameSite.HOST + "/index.html")));
        System.out.println("page served with the interception script: " + html.contains("window.interception") + ", " + html.length() + " chars");
        // The second round shows caching: app.js allows 600 seconds, while style.css has max-age 0
        // and ETag "v1", and GameSite answers 304 when If-None-Match is "v1". The site's log shows
        // which second requests reached it.
        for (int i = 0; i < 2; i++) {
            System.out.println("app.js: " + Host.body(client.shouldInterceptRequest(web, Host.webRequest("GET", GameSite.HOST + "/app.js"))));
            System.out.println("style.css: " + Host.body(client.shouldInterceptRequest(web, Host.webRequest("GET", GameSite.HOST + "/style.css"))));
        }
        // WebResourceRequest carries no body, so the script hands the form fields to the
        // "interception" object first. The POST that follows is then answered, and GameSite echoes
        // the body back as "got ...".
        GuanduJsInterface interception = (GuanduJsInterface) shadowOf(web).getJavascriptInterface("interception");
        interception.formSubmit("post", GameSite.HOST + "/login", "[{\"name\":\"user\",\"value\":\"ann\"},{\"name\":\"pass\",\"value\":\"s3cret\"}]");
        System.out.println("form POST: " + Host.body(client.shouldInterceptRequest(web, Host.webRequest("POST", GameSite.HOST + "/login"))));
        // The AJAX body is handed over the same way, before its POST is intercepted.
        interception.ajaxSend("POST", GameSite.HOST + "/api/save", "{\"score\":5}");
        System.out.println("ajax POST: " + Host.body(client.shouldInterceptRequest(web, Host.webRequest("POST", GameSite.HOST + "/api/save"))));
        // GameSite answers /old.js with 302 to /app.js, so the printed body shows whether the
        // redirect was followed.
        System.out.println("redirect old.js: " + Host.body(client.shouldInterceptRequest(web, Host.webRequest("GET", GameSite.HOST + "/old.js"))));
        System.out.println("another host left to the system: " + client.shouldInterceptRequest(web, Host.webRequest("GET", "http://127.0.0.1:1/x.js")));
        // Each entry is "METHOD path" plus the If-None-Match value when one was sent.
        System.out.println("the site saw: " + site.log);
        // stop also clears the proxy properties, so the loopback login server below is reached
        // directly.
        site.stop();

        // Third-party login: the calling app's part, the login app's part, and the login server's stand-in.
        PotatoLoginServer loginServer = new PotatoLoginServer(300);
        // The login server's host and port are set as system properties before the first login
        // starts.
        System.setProperty("potato.server.host", "http://127.0.0.1");
        System.setProperty("potato.server.port", "" + loginServer.port());
        // The registered name is what the login screen is expected to show; client-1001 is the
        // only id registered.
        loginServer.register("client-1001", "Lucky Cards", "https://game.test/potato/callback");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Installs the login app's package with its sign-in activity, so launching a login can
        // find it.
        Host.installPotato(caller, true);
        Login.launchClientLogin(caller, "client-1001");
        // startedLogin builds LoginActivity from the intent the caller started for result, and
        // takes it through setup.
        LoginActivity login = Host.startedLogin(caller);
        // The client's name comes from the server, so the screen is polled until it appears.
        Host.idleUntil(() -> Host.screen(login.getWindow().getDecorView()).contains("Lucky Cards"));
        System.out.println("login screen shows " + Host.screen(login.getWindow().getDecorView()));
        Host.tap(login.getWindow().getDecorView(), "确定");
        Intent potatoApp = shadowOf(login).getNextStartedActivityForResult().intent;
        System.out.println("confirm starts the login app: " + potatoApp.getComponent().flattenToShortString());
        // The login app answers RESULT_OK with user id 4711, and the login screen's result carries
        // the token extra under IdentifierUtils.sTokenKey.
        shadowOf(login).receiveResult(potatoApp, Activity.RESULT_OK, new Intent().putExtra("USER_ID", 4711));
        Host.idleUntil(login::isFinishing);
        System.out.println("login answers " + (shadowOf(login).getResultCode() == Activity.RESULT_OK ? "RESULT_OK " : "code " + shadowOf(login).getResultCode())
                + shadowOf(login).getResultIntent().getSerializableExtra(IdentifierUtils.sTokenKey));
        // With no client id passed and no meta-data yet, the result is read at once, with no wait.
        Login.launchClientLogin(caller);
        LoginActivity noClientId = Host.startedLogin(caller);
        System.out.println("no client id: code " + shadowOf(noClientId).getResultCode() + ", " + shadowOf(noClientId).getResultIntent().getStringExtra("error"));
        // An unregistered id needs a server answer before the screen finishes, hence the wait.
        Login.launchClientLogin(caller, "client-9");
        LoginActivity unknown = Host.startedLogin(caller);
        Host.idleUntil(unknown::isFinishing);
        System.out.println("unknown client id: code " + shadowOf(unknown).getResultCode() + ", " + shadowOf(unknown).getResultIntent().getStringExtra("error"));
        // launchClientLogin without an id is expected to read the caller's PotatoClientID
        // meta-data; this sets it to the registered id.
        Host.setPotatoClientIdMetaData(caller, "client-1001");
        Login.launchClientLogin(caller);
        LoginActivity fromMetaData = Host.startedLogin(caller);
        Host.idleUntil(() -> Host.screen(fromMetaData.getWindow().getDecorView()).contains("Lucky Cards"));
        Host.tap(fromMetaData.getWindow().getDecorView(), "Cancle");
        System.out.println("client id from meta-data shows Lucky Cards; cancel: finishing "
                + fromMetaData.isFinishing() + ", code " + shadowOf(fromMetaData).getResultCode());
        // The meta-data still names client-1001, so the next failure comes from the stopped server
        // and not from the client id.
        loginServer.stop();
        Login.launchClientLogin(caller);
        LoginActivity offline = Host.startedLogin(caller);
        Host.idleUntil(offline::isFinishing);
        System.out.println("server can't be reached: code " + shadowOf(offline).getResultCode() + ", " + shadowOf(offline).getResultIntent().getStringExtra("error"));
        // With the package deleted, the result is read at once, as in the no-client-id case.
        Host.installPotato(caller, false);
        Login.launchClientLogin(caller);
        LoginActivity noApp = Host.startedLogin(caller);
        System.out.println("no login app: code " + shadowOf(noApp).getResultCode() + ", " + shadowOf(noApp).getResultIntent().getStringExtra("error"));

        // Device identifiers, through the SDKs that the helpers find by reflection.
        OaidHelper.initOaidSdk(activity, "game");
        // Each init runs before its getter. The Turing id is read twice so both reads are printed.
        QimeiHelper.initQimeiSdk(activity);
        TuringDidHelper.initTuringDid(activity);
        System.out.println("OAID " + OaidHelper.getOaid(activity) + ", QIMEI " + QimeiHelper.getQimei() + ", Turing id "
                + TuringDidHelper.getTdid(activity) + " then " + TuringDidHelper.getTdid(activity));
        System.out.println("INTERNET granted " + LogUtil.checkPermission2(activity, android.Manifest.permission.INTERNET)
                + ", CAMERA granted " + LogUtil.checkPermission2(activity, android.Manifest.permission.CAMERA));

        // Sound queue: sounds played in the order they are queued, until a stop item.
        SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();
        // Sounds are loaded by path because the shadow pool records playbacks by path, and that
        // record is read at the end.
        int coin = pool.load("/sounds/coin.ogg", 1), win = pool.load("/sounds/win.ogg", 1);
        // The thread starts before any item is queued, and play() hands each item to it.
        SoundThread sounds = new SoundThread(pool);
        sounds.start();
        // Two coin items at volumes 0.2 and 0.9, with the same value on both channels.
        for (float volume : new float[]{0.2f, 0.9f}) {
            SoundItem item = new SoundItem(coin, sounds);
            item.setLeftVolumn(volume);
            item.setRightVolumn(volume);
            item.play();
        }
        SoundItem fanfare = new SoundItem(win, sounds);
        fanfare.setIsLoop(true);
        fanfare.setRate(1.5f);
        fanfare.setPriority(2);
        fanfare.play();
        // Sound id 0 with the stop flag marks the end of the queue; items queued before it are
        // played first.
        SoundItem stop = new SoundItem(0, sounds);
        stop.setIsStop(true);
        stop.play();
        // join waits at most 5 seconds, and isStop then shows whether the thread reached the stop
        // item.
        sounds.join(5000);
        System.out.println("sound queue stopped " + sounds.isStop() + ", coin played " + shadowOf(pool).getPathPlaybacks("/sounds/coin.ogg")
                + ", win played " + shadowOf(pool).getPathPlaybacks("/sounds/win.ogg"));
    }
}
