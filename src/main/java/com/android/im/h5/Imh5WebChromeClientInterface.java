package com.android.im.h5;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * What a page's file chooser is handed to: where the picked files go, and who opens the chooser.
 */
public interface Imh5WebChromeClientInterface {

    /**
     * Holds the callback that gets the picked Uris, or null when nothing is picked.
     */
    void setUploadMessage(ValueCallback<Uri[]> uploadMessage);

    void openImageChooserActivity(WebChromeClient.FileChooserParams fileChooserParams);
}
