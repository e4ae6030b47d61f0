/*
 * Shows a single web page in a full-screen WebView: start() puts the URL into the launching Intent
 * and onCreate() reads it back under the same key.
 */
package com.zenverio.coach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows one web page.
 */
public class WebActivity extends AppCompatActivity {
    /**
     * Extra key shared by start() and onCreate(); the URL only arrives if both use it.
     */
    private static final String EXTRA_URL = "url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code and used as the whole content view, so no layout file is involved.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
