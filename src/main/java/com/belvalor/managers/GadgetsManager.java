/*
 * Lets a caller thread reach Android services that are read on the UI thread, and hands results
 * back synchronously. Each getter sets a busy flag, posts a runnable to the UI thread, then waits
 * on this object's monitor until the runnable clears the flag and calls notify. Version name,
 * version code, package name and app name are cached: a non-empty value skips the UI round trip.
 * Clipboard text is read again on every call. APK download progress is kept in two volatile
 * counters. executeLuaCallback posts a Lua callback id to the GL thread. setup must be called
 * before any other instance method, since each one uses the stored activity.
 */
package com.belvalor.managers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belvalor.utils.DownloadAsyncTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GadgetsManager {

    private static GadgetsManager _instance;
    /**
     * Set by setup; used both for UI-thread posting and as the Context for system services.
     */
    private Cocos2dxActivity _activity = null;

    /**
     * Each result string is paired with a flag that is true while a UI-thread read for it is still
     * pending.
     */
    private String _clipboardContent = "";
    private boolean _isLock4Clipboard = false;
    private String _appName = "";
    private boolean _isLock4AppName = false;
    private String _versionCode = "";
    private boolean _isLock4VersionCode = false;
    private String _versionName = "";
    private boolean _isLock4VersionName = false;
    private String _packageName = "";
    private boolean _isLock4Package = false;

    /**
     * Progress counters reset by downloadAndInstallApk and read or written through the accessors
     * below.
     */
    private volatile int _apkDownloadTotal = 0;
    private volatile int _apkDownloadAlready = 0;

    public static native void onLuaCallback(final int luaCallback);

    public void setup(Cocos2dxActivity activity) {
        _activity = activity;
    }

    public static GadgetsManager getInstance() {
        if (null == _instance) {
            _instance = new GadgetsManager();
        }
        return _instance;
    }
    /**
     * Zeroes both progress counters before the task starts, so readers never see numbers left from
     * an earlier download.
     */
    public void downloadAndInstallApk(String url, String destPath, int onCompleteLua, int onErrorLua) {
        setApkDownloadAlready(0);
        setApkDownloadTotal(0);
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The task receives its arguments as varargs: index 0 is the source URL and index
                // 1 the destination path.
                String[] urls = new String[2];
                urls[0] = url;
                urls[1] = destPath;
                new DownloadAsyncTask(_activity, onCompleteLua, onErrorLua).execute(urls);
            }
        });
    }

    public void installApk(String apkPath) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] paths = new String[1];
                paths[0] = apkPath;
                // Passes only the path, with 0 for both callback ids; 0 is the value
                // executeLuaCallback treats as no callback.
                new DownloadAsyncTask(_activity, 0, 0).execute(paths);
            }
        });
    }
    public String readClipBoard() {

        // Reset before posting, so a failed or empty read returns "" rather than the previous
        // clipboard text.
        _clipboardContent = "";
        // Set before posting; if it were set afterwards, the runnable could clear it first and the
        // caller would then wait with no notify coming.
        _isLock4Clipboard = true;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager) _activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = clipboard.getPrimaryClip();
                    if (data != null) {
                        // Only the first clip item is used; an item with no text leaves the result
                        // empty.
                        ClipData.Item item = data.getItemAt(0);
                        if (item != null) {
                            if (item.getText() != null) {
                                _clipboardContent = item.getText().toString();
                            }
                        }
                    }
                } catch (Exception ex) {
                } finally {
                    // Inside finally, so the flag is cleared and the waiter woken even when
                    // reading the clipboard throws.
                    synchronized (GadgetsManager.this) {
                        _isLock4Clipboard = false;
                        GadgetsManager.this.notify();
                    }
                }
            }
        });
        synchronized (this) {
            // All getters share this one monitor, so a notify from another request can wake this
            // thread; the loop keeps it waiting until its own flag is cleared.
            while (_isLock4Clipboard) {
                try {
                    // Interruptions are swallowed and the loop waits again.
                    this.wait();
                } catch (Exception ex) {}
            }
        }
        return _clipboardContent;
    }

    public String getVersionBuild() {
        // An empty string means not loaded yet; after a failed lookup it stays empty, so the next
        // call tries again.
        if (_versionName.isEmpty()) {
            _isLock4VersionName = true;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
                        _versionName = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    synchronized (GadgetsManager.this) {
                        _isLock4VersionName = false;
                        GadgetsManager.this.notify();
                    }
                }
            });
            synchronized (this) {
                while (_isLock4VersionName) {
                    try {
                        this.wait();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return _versionName;
    }

    public String getVersionCode() {
        if (_versionCode.isEmpty()) {
            _isLock4VersionCode = true;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
                        // The integer code is stored as text, for example 42 becomes "42".
                        _versionCode = String.valueOf(pInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    synchronized (GadgetsManager.this) {
                        _isLock4VersionCode = false;
                        GadgetsManager.this.notify();
                    }
                }
            });
            synchronized (this) {
                while (_isLock4VersionCode) {
                    try {
                        this.wait();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return _versionCode;
    }

    public String getPackageName() {
        if (_packageName.isEmpty()) {
            _isLock4Package = true;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getPackageName throws no checked exception, so there is no try here.
                    _packageName = _activity.getPackageName();
                    synchronized (GadgetsManager.this) {
                        _isLock4Package = false;
                        GadgetsManager.this.notify();
                    }
                }
            });
            synchronized (this) {
                while (_isLock4Package) {
                    try {
                        this.wait();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return _packageName;
    }

    public String getAppName() {
        if (_appName.isEmpty()) {
            _isLock4AppName = true;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // labelRes is the resource id of the application label; getString resolves
                        // it to the localized text.
                        int stringId = _activity.getPackageManager().getPackageInfo(
                                _activity.getPackageName(), 0).applicationInfo.labelRes;
                        _appName = _activity.getResources().getString(stringId);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    synchronized (GadgetsManager.this) {
                        _isLock4AppName = false;
                        GadgetsManager.this.notify();
                    }
                }
            });
            synchronized (this) {
                while (_isLock4AppName) {
                    try {
                        this.wait();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return _appName;
    }
    /**
     * Volatile fields: the download task writes them and another thread may read them.
     */
    public int getApkDownloadTotal() {return _apkDownloadTotal;}
    /**
     * Written by download code on another thread; volatile makes each write visible to readers
     * without locking.
     */
    public void setApkDownloadTotal(int value) {_apkDownloadTotal = value;}
    public int getApkDownloadAlready() {return _apkDownloadAlready;}
    public void setApkDownloadAlready(int value) {_apkDownloadAlready = value;}
    /**
     * Id 0 means no callback, so nothing is posted; any other id is run on the GL thread through
     * the native method.
     */
    public void executeLuaCallback(final int luaCallback) {
        if (0 != luaCallback) {
            _activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLuaCallback(luaCallback);
                }
            });
        }
    }
}
