// Stand-in for Capacitor's Bridge (not served here): holds the page's WebView and the
// plugins that the activity registered.
package com.getcapacitor;

import android.webkit.WebView;

import java.util.List;

public class Bridge {
    private final WebView webView;
    private final List<Class<? extends Plugin>> plugins;

    Bridge(WebView webView, List<Class<? extends Plugin>> plugins) {
        this.webView = webView;
        this.plugins = plugins;
    }

    public WebView getWebView() { return webView; }
}
