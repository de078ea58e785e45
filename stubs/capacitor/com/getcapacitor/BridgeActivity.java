// Stand-in for Capacitor's Android runtime (not served here): an Activity that shows one
// WebView with JavaScript on and hands it to the Bridge with the plugins registered before
// onCreate. It bridges no page calls of its own; the page reaches the app through the
// interfaces the app adds to the WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) { plugins.add(plugin); }

    public Bridge getBridge() { return bridge; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView, plugins);
    }
}
