/*
 * Runs the download on a background thread and returns the APK path, or null on failure, to
 * onPostExecute on the main thread. onPostExecute either calls Lua's onError or starts the system
 * installer through a FileProvider Uri and then calls onComplete. While bytes arrive,
 * GadgetsManager's total and running counts are updated for Lua to read.
 */
package com.belvalor.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.belvalor.managers.GadgetsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * With a URL and a path, downloads the URL to the path, keeping GadgetsManager's byte counts
 * current, then installs the APK; with one path, only installs that APK. Lua's onComplete is called
 * after the install, onError when the download fails (0 calls nobody).
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, String> {

    private final Activity _activity;
    private final int _onComplete;
    private final int _onError;

    public DownloadAsyncTask(Activity activity, int onComplete, int onError) {
        _activity = activity;
        _onComplete = onComplete;
        _onError = onError;
    }

    @Override
    protected String doInBackground(String... params) {
        // A single argument skips the download, and that path goes straight to the installer.
        if (params.length == 1) {
            return params[0];
        }
        GadgetsManager gadgets = GadgetsManager.getInstance();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
            // Any status other than 200 returns null, which leads to onError.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // getContentLength gives -1 when the server sends no length.
            gadgets.setApkDownloadTotal(conn.getContentLength());
            File apk = new File(params[1]);
            // The target folder is created so that FileOutputStream can open the file.
            apk.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Each chunk is added to the count GadgetsManager already holds.
                    gadgets.setApkDownloadAlready(gadgets.getApkDownloadAlready() + read);
                }
            }
            return params[1];
        } catch (Exception e) {
            // Any exception, including a failed connect or write, returns null and so leads to
            // onError.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String apkPath) {
        if (apkPath == null) {
            GadgetsManager.getInstance().executeLuaCallback(_onError);
            return;
        }
        // The authority, package name plus ".fileprovider", has to match a provider declared for
        // this app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(_activity, _activity.getPackageName() + ".fileprovider", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content Uri; NEW_TASK lets it start as its
        // own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        _activity.startActivity(intent);
        // onComplete runs once the installer has been started, not when installation ends.
        GadgetsManager.getInstance().executeLuaCallback(_onComplete);
    }
}
