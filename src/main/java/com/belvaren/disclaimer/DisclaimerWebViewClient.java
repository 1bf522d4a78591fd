/*
 * Keeps navigation inside the disclaimer WebView: any link the page requests is loaded into the
 * same view and reported as handled.
 */
package com.belvaren.disclaimer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class DisclaimerWebViewClient extends WebViewClient {

    final DisclaimerDialog disclaimerDialog;

    DisclaimerWebViewClient(DisclaimerDialog disclaimerDialog) {
        this.disclaimerDialog = disclaimerDialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
