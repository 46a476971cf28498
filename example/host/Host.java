package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import im.potato.potato_sdk.LoginActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part, for the start example and the tests: the Lua side (what Lua received, calls made
 * from the GL thread), the UI thread's loop, and the WeChat app sending its answer.
 */
public final class Host {

    private Host() {
    }

    /** A loopback HTTP server on a free port, answering with handler. */
    public static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 takes a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Runs the UI thread's queue until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, 10000 ms from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The queue is drained before each check, so even a condition that already holds runs
            // the pending tasks once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The sleep gives other threads time to progress between drains, such as the GL
                // thread and the HTTP servers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What Lua's function luaFunctionId received first, once it has. */
    public static String lua(int luaFunctionId) {
        AtomicReference<String> value = new AtomicReference<>();
        idleUntil(() -> {
            for (String call : Cocos2dxLuaJavaBridge.received()) {
                // The colon is part of the prefix, so id 1 does not match "10:...".
                if (call.startsWith(luaFunctionId + ":")) {
                    // Everything after the first colon is returned, so the value itself may
                    // contain colons.
                    value.set(call.substring(call.indexOf(':') + 1));
                    return true;
                }
            }
            return false;
        });
        return value.get();
    }

    /** Calls into Java as Lua does, from the GL thread, while the UI thread runs. */
    public static <T> T fromLua(Cocos2dxActivity activity, Callable<T> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        // The call runs off the test thread. idleUntil keeps draining the UI queue, so work the
        // call posts there gets done.
        activity.runOnGLThread(() -> {
            try {
                result.set(call.call());
            } catch (Throwable t) {
                // Errors share the result slot. A call whose result is itself a Throwable is
                // therefore reported as a failure.
                result.set(t);
            }
        });
        // A call returning null never ends this wait and times out after 10 s.
        idleUntil(() -> result.get() != null);
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    /** The system's part: the user answers the activity's last permission request. */
    public static void answerPermissions(Activity activity, boolean granted) {
        // Only the latest request is answered. If nothing was requested, this throws a
        // NullPointerException.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            // The application's permission state is changed too, so later permission checks agree
            // with the answer.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // This prefix routes the result to onRequestPermissionsResult rather than to
        // onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /** The page's part: it asks for files of the given types through its chrome client. */
    public static void chooseFiles(WebView page, ValueCallback<Uri[]> callback, String... acceptTypes) {
        // The page must already have a chrome client set. createIntent returns null, so the
        // chooser has to build its own intent.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    /** A page's request, as a WebView hands it to its client. */
    public static WebResourceRequest webRequest(String method, String url) {
        Map<String, String> headers = new HashMap<>();
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // /index.html counts as the main frame, and /app.js does not.
            public boolean isForMainFrame() { return url.endsWith(".html"); }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            // The map is empty, so the client sees a request with no headers.
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** The body of a response, as the WebView reads it. */
    public static String body(WebResourceResponse response) throws IOException {
        // The body is always decoded as UTF-8, whatever charset the response declares. A null
        // response throws.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The login app's part: Potato installed with its sign-in activity, or removed. */
    public static void installPotato(Context context, boolean installed) {
        if (!installed) {
            shadowOf(context.getPackageManager()).deletePackage("org.potato.messenger");
            return;
        }
        PackageInfo potato = new PackageInfo();
        potato.packageName = "org.potato.messenger";
        potato.applicationInfo = new ApplicationInfo();
        potato.applicationInfo.packageName = potato.packageName;
        shadowOf(context.getPackageManager()).installPackage(potato);
        // The sign-in activity is registered so that an intent aimed at that component resolves.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(potato.packageName, "org.potato.ui.SdkOAuthActivity"));
    }

    /** The calling app's part: the login screen that Login.launchClientLogin started, or its own meta-data PotatoClientID. */
    public static LoginActivity startedLogin(Activity caller) {
        // This takes the pending for-result intent. It throws if nothing was started.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
    }

    public static void setPotatoClientIdMetaData(Context caller, String clientId) {
        Bundle metaData = new Bundle();
        metaData.putString("PotatoClientID", clientId);
        // A null client id removes the meta-data entirely.
        shadowOf(caller.getPackageManager()).getInternalMutablePackageInfo(caller.getPackageName()).applicationInfo.metaData = clientId == null ? null : metaData;
    }

    /** What a person sees on the screen: the visible texts, and "[image]" for a visible image. */
    public static List<String> screen(View view) {
        List<String> seen = new ArrayList<>();
        // A view that is not visible hides its whole subtree, whether it is INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return seen;
        }
        // A TextView with empty text adds nothing, because a TextView is not a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            seen.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            seen.add("[image]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seen.addAll(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return seen;
    }

    /** A person taps the visible view showing text. */
    public static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // A match is a view whose text contains the given text, ignoring case.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // The first visible match is tapped, and hidden matches are skipped.
            if (view.getVisibility() == View.VISIBLE) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to tap shows " + text);
    }

    /** The WeChat app's part: sends resp to this app's WXEntryActivity and starts it with the intent that WeChat sends. */
    public static <T extends Activity> T sendWeChatResp(Activity from, BaseResp resp, Class<T> entry) {
        Bundle bundle = new Bundle();
        // The answer is packed into a Bundle, in the same form the WeChat SDK uses.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = from.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // Only the package name is changed, so the message appears to come from WeChat's package.
        Context weChat = new ContextWrapper(from) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(weChat, args);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The token extra goes onto the captured intent before the entry activity is built from
        // it.
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // create() only, so a finish() called during onCreate can be checked with isFinishing.
        return Robolectric.buildActivity(entry, intent).create().get();
    }
}
