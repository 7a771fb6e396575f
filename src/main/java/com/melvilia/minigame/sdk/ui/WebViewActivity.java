/*
 * Full-screen WebView screen. start puts a URL in the "url" extra and launches this activity.
 * onCreate builds a WebView, applies Utils.setupWebView (which also records the application
 * context for toasts and posts), sets a plain WebViewClient, and loads that extra.
 */
package com.melvilia.minigame.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import minisdk.internal.common.util.Utils;

public class WebViewActivity extends Activity {

    public static void start(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        Utils.setupWebView(webView);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
