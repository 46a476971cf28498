/*
 * Tests the AlbumManager singleton asking for storage permission on behalf of Lua. The Lua
 * callback receives "0" when the permission is granted and "1" when it is denied, and
 * isAlbumReadAllow follows the answer. A permission result carrying another request code must
 * reach no callback, and jump2AlbumAuthorization must open the app details settings.
 */
package com.belvalor.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import host.Host;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumManagerTest {

    private AppActivity activity;
    /**
     * getInstance returns the same object in every test, so each test uses its own callback id.
     */
    private final AlbumManager album = AlbumManager.getInstance();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void grantedAuthorizationGivesLuaZero() {
        Host.fromLua(activity, () -> { album.reqAlbumAuthorization(411); return true; });
        // The first permission asked for must be WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the pending request; Host.lua then reads the code that Lua received.
        Host.answerPermissions(activity, true);
        assertEquals("0", Host.lua(411));
        assertTrue(album.isAlbumReadAllow());
    }

    @Test
    public void deniedAuthorizationGivesLuaOne() {
        Host.fromLua(activity, () -> { album.reqAlbumAuthorization(412); return true; });
        Host.answerPermissions(activity, false);
        assertEquals("1", Host.lua(412));
        assertFalse(album.isAlbumReadAllow());
    }

    @Test
    public void aResultForAnotherRequestReachesNobody() throws Exception {
        Host.fromLua(activity, () -> { album.reqAlbumAuthorization(413); return true; });
        int before = Cocos2dxLuaJavaBridge.received().size();
        // Request code 99 is not the one the manager asked with, so this result must be ignored;
        // the sleep gives any posted callback time to land before the log sizes are compared.
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Thread.sleep(100);
        assertEquals(before, Cocos2dxLuaJavaBridge.received().size());
    }

    @Test
    public void jump2AlbumAuthorizationOpensThisAppsSettings() {
        album.jump2AlbumAuthorization();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
