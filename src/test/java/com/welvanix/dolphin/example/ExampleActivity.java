/*
 * A minimal DolphinActivity subclass, as a calling app would write one, that the tests launch.
 * onCreate builds a vertical layout with a horizontal progress bar above a full-size WebView, then
 * hands the WebView to setWebViewSetting, which loads the page and installs the chrome client
 * whose callbacks come back through the two overrides.
 */
package com.welvanix.dolphin.example;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welvanix.dolphin.DolphinActivity;

/**
 * A calling app's page: a progress bar over a WebView, the page's title in the action bar.
 */
public class ExampleActivity extends DolphinActivity {
    /**
     * Package-private so tests in the same package can read the view and its progress directly.
     */
    ProgressBar progressBar;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        webView = new WebView(this);
        layout.addView(progressBar);
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        // Must run after setContentView, once the WebView exists; the tests then find the loaded
        // page and the chrome client on it.
        setWebViewSetting(webView);
    }

    @Override
    protected void onReceivedTitle(WebView view, String title) {
        // Each title the page reports replaces the activity's title.
        setTitle(title);
    }

    @Override
    protected void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
    }
}
