/*
 * Robolectric tests of Imh5SDKNew's keyed pages, driven through Host as Lua would drive them.
 * Before each test two hidden pages are created, each with its own Lua callback handle, and the
 * test waits until both WebViews sit in the frame. The tests check loading, sending to and
 * receiving from each page, visibility and orientation, and the file chooser's results. After each
 * test both pages are hidden, so none stays visible into the next.
 */
package com.belvalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Imh5SDKNewTest {

    private AppActivity activity;
    private WebView first;
    private WebView second;

    @Before
    public void createPages() {
        // setup runs the lifecycle through onCreate, so every manager has been handed the
        // activity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The pages are added to the first child of the content frame, the engine's layout.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Host.fromLua(activity, () -> {
            // 311 and 312 are the Lua callback handles; Host.lua reads back what each received.
            Imh5SDKNew.createWebViewByKey("first", "https://h5.game.test/first", 311);
            Imh5SDKNew.createWebViewByKey("second", "https://h5.game.test/second", 312);
            return true;
        });
        // Waits because the pages are created asynchronously; creation order gives first at index
        // 0 and second at index 1.
        Host.idleUntil(() -> frame.getChildCount() == 2 && Imh5SDKNew.isWebViewVisiableByKey("second") == false);
        first = (WebView) frame.getChildAt(0);
        second = (WebView) frame.getChildAt(1);
    }

    @After
    public void hidePages() {
        Host.fromLua(activity, () -> { Imh5SDKNew.hideWKWebViewByKey("first"); Imh5SDKNew.hideWKWebViewByKey("second"); return true; });
        // Waits until no keyed page is visible, so the next test starts from none.
        Host.idleUntil(() -> !Imh5SDKNew.isHasWebViewVisiable());
    }

    private void show(String key, boolean portrait) {
        Host.fromLua(activity, () -> { Imh5SDKNew.showWKWebViewByKey(key, portrait); return true; });
        // Showing happens asynchronously, so the helper waits until the page reports itself
        // visible.
        Host.idleUntil(() -> Imh5SDKNew.isWebViewVisiableByKey(key));
    }

    private void hide(String key) {
        Host.fromLua(activity, () -> { Imh5SDKNew.hideWKWebViewByKey(key); return true; });
        Host.idleUntil(() -> !Imh5SDKNew.isWebViewVisiableByKey(key));
    }

    @Test
    public void eachKeyedPageLoadsTalksAndShows() {
        assertEquals("https://h5.game.test/first", shadowOf(first).getLastLoadedUrl());
        // Created pages start hidden.
        assertFalse(Imh5SDKNew.isHasWebViewVisiable());
        show("second", true);
        assertTrue(Imh5SDKNew.isHasWebViewVisiable());
        assertFalse(Imh5SDKNew.isWebViewVisiableByKey("first"));
        // A shown page fills the frame's width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, second.getLayoutParams().width);
        Host.fromLua(activity, () -> {
            Imh5SDKNew.loadUrl("first", "https://h5.game.test/first/next");
            Imh5SDKNew.sendMessageByKey("second", "receive(2)");
            return true;
        });
        // Waits until the message has been evaluated as script in the second page.
        Host.idleUntil(() -> "receive(2)".equals(shadowOf(second).getLastEvaluatedJavascript()));
        assertEquals("https://h5.game.test/first/next", shadowOf(first).getLastLoadedUrl());
        ((Imh5SDKNew.Imh5JsInterface) shadowOf(first).getJavascriptInterface("GameBridge")).sendMessage("{\"action\":\"one\"}");
        ((Imh5SDKNew.Imh5JsInterface) shadowOf(second).getJavascriptInterface("GameBridge")).sendMessage("{\"action\":\"two\"}");
        // Each page's bridge messages reach only the callback handle given when that page was
        // created.
        assertEquals("{\"action\":\"one\"}", Host.lua(311));
        assertEquals("{\"action\":\"two\"}", Host.lua(312));
    }

    @Test
    public void landscapeOnlyOnceNoKeyedPageShows() {
        show("first", true);
        show("second", true);
        hide("first");
        // The requested orientation stays portrait while any page is shown; landscape returns only
        // after the last one is hidden.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        hide("second");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void mediaUploadOffersAlbumCameraAndVideoAndAnswersTheVisiblePage() {
        // Shown with portrait false, so the chooser is answered through the visible page.
        show("second", false);
        List<Uri[]> uploads = new ArrayList<>();
        Host.chooseFiles(second, uploads::add, "image/*");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps ACTION_GET_CONTENT, with photo capture and then video capture as the
        // extra choices.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        Intent[] capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture[0].getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture[1].getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // A picked item comes back in the result's data and reaches the page as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, uploads.get(0));
        // A photo taken with the camera comes back with no data: the page gets the photo's own Uri.
        Uri photo = capture[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertNotNull(photo);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, uploads.get(1));
        // A cancelled chooser hands the page null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(uploads.get(2));
    }
}
