package com.android.im.h5;

import android.webkit.WebViewClient;

/**
 * Keeps the page's links inside its WebView rather than handing them to a browser.
 */
public class Imh5WebViewClient extends WebViewClient {
}
