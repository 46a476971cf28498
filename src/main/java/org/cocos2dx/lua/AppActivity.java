/*
 * The Cocos2d-x launcher activity. Once the engine is created, it hands this activity and the
 * engine's frame layout to each manager and SDK. It then forwards activity results to both page
 * SDKs, and permission results to AlbumManager.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.belvalor.Imh5SDKNew;
import com.belvalor.Imh5Sdk;
import com.belvalor.MainManager;
import com.belvalor.VerifyCode.VerifyCodeManager;
import com.belvalor.managers.AlbumManager;
import com.belvalor.managers.GadgetsManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher: starts the engine and hands each manager this activity.
 */
public class AppActivity extends Cocos2dxActivity {

    /** Kept for the Lua side, which opens the captcha through it. */
    public static VerifyCodeManager verifyCodeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, because mFrameLayout, used just below, is created by the engine's onCreate.
        super.onCreate(savedInstanceState);
        MainManager.getInstance().setup(this);
        Imh5Sdk.getInstance().init(this, mFrameLayout);
        Imh5SDKNew.getInstance().init(this, mFrameLayout);
        GadgetsManager.getInstance().setup(this);
        AlbumManager.getInstance().setup(this);
        SDKHelper.getInstance().init(this);
        verifyCodeManager = new VerifyCodeManager(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to both page SDKs, in this order.
        Imh5Sdk.getInstance().onActivityResult(requestCode, resultCode, data);
        Imh5SDKNew.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go only to AlbumManager.
        AlbumManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
