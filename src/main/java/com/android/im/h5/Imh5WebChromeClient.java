/*
 * Passes a page's file-chooser request to the interface: the callback first, then the request to
 * open a chooser.
 */
package com.android.im.h5;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands a page's file chooser, its callback and params, to the interface.
 */
public class Imh5WebChromeClient extends WebChromeClient {

    private final Imh5WebChromeClientInterface mInterface;

    public Imh5WebChromeClient(Imh5WebChromeClientInterface chromeClientInterface, Activity activity) {
        mInterface = chromeClientInterface;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The callback is stored before the chooser opens, so the picked files have somewhere to
        // go when the result returns.
        mInterface.setUploadMessage(filePathCallback);
        mInterface.openImageChooserActivity(fileChooserParams);
        // Returning true tells the WebView that the app will answer through the callback itself.
        return true;
    }
}
