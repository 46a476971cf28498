/*
 * Requests the storage permission for a Lua caller and reports the outcome back to Lua. setup must
 * run first, because every call uses the stored activity. reqAlbumAuthorization saves the Lua
 * callback id and starts a system permission request with request code 27. When
 * onRequestPermissionsResult is later called with that code, it re-checks the permission itself
 * instead of reading grantResults. It then posts 0 (granted) or 1 (not granted) to the GL thread
 * through a native method. A single lazily created instance holds this state.
 */
package com.belvalor.managers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.belvalor.MainManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AlbumManager {

	/**
	 * Created on first getInstance call; the null check has no synchronization.
	 */
	private static AlbumManager _instance;
	
	/**
	 * Matches the result to this class's own permission request; other codes are ignored.
	 */
	private final int REQUEST_CODE_ALBUM = 27;
	private Cocos2dxActivity _cocosActivity = null;
	/**
	 * Lua function id from the latest reqAlbumAuthorization; 0 means no request has set one.
	 */
	private int _albumAuthorLuaCallback = 0;

	/** callback support */
	public static native void onAlbumAuthorizationResult(final int luaCallback, int result);//相册授权
	public static native void onAlbumReadGeoesResult(final int luaCallback, final String[][] params);//读取本地相册

	public void setup(Activity activity) {
		_cocosActivity = (Cocos2dxActivity) activity;
	}

	public static AlbumManager getInstance() {
		if (null == _instance) {
			_instance = new AlbumManager();
		}
		return _instance;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE_ALBUM) {
			// A callback of 0 means no Lua function to notify, so nothing is posted.
			if (_albumAuthorLuaCallback != 0) {
				// Uses the current permission state, so a permission granted earlier still reports
				// 0 even if this dialog result differs.
				final int luaResult = isAlbumReadAllow() ? 0 : 1;
				// Copied into a final local so the runnable carries the id as it was when posted.
				final int luaCallback = _albumAuthorLuaCallback;
				// The native callback must run on the Cocos GL thread, not on the thread
				// delivering the permission result.
				_cocosActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						onAlbumAuthorizationResult(luaCallback, luaResult);
					}
				});
			}
		}
	}
	
	/** *********************************** 相册权限 *************************************** */
	public void reqAlbumAuthorization(int callback) {
		// Overwrites any earlier id; only the most recent caller is notified.
		_albumAuthorLuaCallback = callback;
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		ActivityCompat.requestPermissions(_cocosActivity, permissions, REQUEST_CODE_ALBUM);
	}
    
	public void jump2AlbumAuthorization() {
		MainManager.gotoLocationSetting();
	}
	
	public boolean isAlbumReadAllow() {
		// Checks WRITE_EXTERNAL_STORAGE, the same permission that reqAlbumAuthorization requests.
		int readExternalStorage = MainManager.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (readExternalStorage == PackageManager.PERMISSION_GRANTED) {
			//authorization
			return true;
		}
		//not authorization
		return false;
	}

}
