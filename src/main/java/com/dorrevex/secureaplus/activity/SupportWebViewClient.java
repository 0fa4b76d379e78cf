/*
 * WebView client for SupportActivity that keeps every link inside the WebView.
 */
package com.dorrevex.secureaplus.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class SupportWebViewClient extends WebViewClient {

    final SupportActivity activity;

    SupportWebViewClient(SupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load each URL itself instead of handing it to another
        // app.
        return false;
    }
}
