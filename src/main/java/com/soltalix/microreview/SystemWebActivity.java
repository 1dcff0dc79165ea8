package com.soltalix.microreview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page, such as the service agreement or the privacy policy, in the system WebView.
 */
public class SystemWebActivity extends Activity {

    /**
     * Adds no task flag, so callers pass an Activity context.
     */
    public static void start(Context context, String url) {
        context.startActivity(new Intent(context, SystemWebActivity.class).putExtra("url", url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is the only view, with no layout file; tests read it as the sole child of
        // the content frame.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
