/*
 * Robolectric tests drive the in-game H5 page through the same static Imh5Sdk calls Lua would
 * make, each wrapped in Host.fromLua, and then wait with Host.idleUntil until the effect reaches
 * the views. createPage builds a fresh page for every test. show and hide toggle the page and
 * block until Imh5Sdk.isWebViewVisiable reports the new state. The tests check the loaded URL, the
 * page height and screen orientation, messages in both directions through the GameBridge
 * interface, results from the file chooser, and the game view being resized to fit the keyboard.
 */
package com.belvalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Imh5SdkTest {

    private AppActivity activity;
    private WebView page;
    /**
     * Collects every Uri[] the page's file callback receives during one upload; it is cleared at
     * the start of each upload, so index 0 holds that upload's result.
     */
    private final List<Uri[]> uploads = new ArrayList<>();

    @Before
    public void createPage() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Clears the static field so the wait below can only succeed on the web view created by
        // this test, not one left over from an earlier test.
        Imh5Sdk.mWebView = null;
        Host.fromLua(activity, () -> { Imh5Sdk.createWebView("https://h5.game.test/im", 301); return true; });
        // The width of 1 shows the page was created hidden as a one-pixel view; show later sets
        // its height to MATCH_PARENT and hide sets it back to 1.
        Host.idleUntil(() -> Imh5Sdk.mWebView != null && Imh5Sdk.mWebView.getLayoutParams().width == 1);
        page = Imh5Sdk.mWebView;
    }

    private void show() {
        Host.fromLua(activity, () -> { Imh5Sdk.showWKWebView(true); return true; });
        Host.idleUntil(Imh5Sdk::isWebViewVisiable);
    }

    private void hide() {
        Host.fromLua(activity, () -> { Imh5Sdk.hideWKWebView(); return true; });
        Host.idleUntil(() -> !Imh5Sdk.isWebViewVisiable());
    }

    @Test
    public void pageShowsTalksWithLuaAndHides() {
        assertEquals("https://h5.game.test/im", shadowOf(page).getLastLoadedUrl());
        assertFalse(Imh5Sdk.isWebViewVisiable());
        show();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Host.fromLua(activity, () -> { Imh5Sdk.sendMessage("receive('{}')"); return true; });
        Host.idleUntil(() -> "receive('{}')".equals(shadowOf(page).getLastEvaluatedJavascript()));
        ((Imh5Sdk.Imh5JsInterface) shadowOf(page).getJavascriptInterface("GameBridge")).sendMessage("{\"action\":\"close\"}");
        // The line above plays the page's script calling the bridge; the raw JSON must reach Lua
        // under callback 301, the id given to createWebView.
        assertEquals("{\"action\":\"close\"}", Host.lua(301));
        hide();
        assertEquals(1, page.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    private Uri[] upload(int resultCode, Intent data) {
        uploads.clear();
        Host.chooseFiles(page, uploads::add, "image/*");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps the real picking intent as EXTRA_INTENT, and that inner intent must
        // carry the requested mime type.
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        assertEquals(1, uploads.size());
        return uploads.get(0);
    }

    @Test
    public void uploadResultsReachThePage() {
        Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
        // A single pick arrives as the intent's data; several picks arrive as ClipData and must
        // come back in item order.
        assertArrayEquals(new Uri[]{one}, upload(Activity.RESULT_OK, new Intent().setData(one)));
        Intent several = new Intent();
        several.setClipData(new ClipData("picked", new String[]{"image/*"}, new ClipData.Item(one)));
        several.getClipData().addItem(new ClipData.Item(two));
        assertArrayEquals(new Uri[]{one, two}, upload(Activity.RESULT_OK, several));
        // A cancelled pick gives the page null rather than an empty array.
        assertNull(upload(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void inputStateBelowTheFaultTolerantVersionFitsTheGameToTheKeyboard() {
        show();
        ViewGroup game = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int fullHeight = game.getRootView().getHeight();
        // The keyboard takes the lower half of the screen.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(fullHeight / 2);
        // Setting the threshold one above the running SDK level makes this device count as below
        // it, so imInputState takes the keyboard-fitting path; the finally block sets it back to M
        // even when an assertion fails.
        Imh5Sdk.setFaultTolerantVersion(Build.VERSION.SDK_INT + 1);
        try {
            ((Imh5Sdk.Imh5JsInterface) shadowOf(page).getJavascriptInterface("GameBridge")).sendMessage("{\"action\":\"imInputState\"}");
            Host.idleUntil(() -> game.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT);
            Rect visible = new Rect();
            game.getWindowVisibleDisplayFrame(visible);
            // With the display set to half of fullHeight, the visible frame must come out under
            // three quarters of it, which shows the game was shrunk; its layout height must then
            // match that frame exactly.
            assertTrue(visible.height() < fullHeight * 3 / 4);
            assertEquals(visible.height(), game.getLayoutParams().height);
        } finally {
            Imh5Sdk.setFaultTolerantVersion(Build.VERSION_CODES.M);
        }
        hide();
        // Hiding the page returns the game view to full height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, game.getLayoutParams().height);
    }
}
