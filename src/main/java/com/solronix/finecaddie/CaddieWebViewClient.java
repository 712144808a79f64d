package com.solronix.finecaddie;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the golf-course page's links in its WebView and logs each page it loads. */
public class CaddieWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
        AppLog.debug("CaddieWebViewClient", "page : " + url);
        super.onPageFinished(view, url);
    }
}
