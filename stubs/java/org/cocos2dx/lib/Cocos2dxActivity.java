/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here). Its content is a
 * FrameLayout that the app hands to its web views, it loads the game's native library named by the
 * manifest's meta-data android.app.lib_name, and runOnGLThread runs tasks on a thread of its own,
 * as the engine's GL thread does (never the UI thread: the app blocks it while the UI answers).
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {

    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

    protected FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
        // No GL surface is made, unlike the engine's activity.
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }

    protected void onLoadNativeLibraries() {
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            System.loadLibrary(metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void runOnGLThread(final Runnable runnable) {
        glThread.execute(runnable);
    }

    /** Lays the frame out again after a view over the game changed its size. */
    public void resetFrameLayout() {
        mFrameLayout.requestLayout();
    }
}
