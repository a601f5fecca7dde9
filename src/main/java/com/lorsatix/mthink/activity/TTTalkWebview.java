/*
 * Loads the URL passed in the intent into a WebView, under a title bar that shows the passed
 * title. The title bar's back button and system back both go through onBackPressed, which steps
 * back through the page history while there is one and only then finishes with a slide-out
 * animation.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.ViewFinder;

import app.webview.WebViewHelper;

/**
 * Shows one web page of the organisation (menu links, QR entry, portal pages) inside the app,
 * under a title bar whose back button goes back in the page history, then closes.
 */
public class TTTalkWebview extends TTTalkActivity {

    private WebView webView = null;

    public static void open(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, TTTalkWebview.class);
        intent.putExtra("tttalk_webview_title", title);
        intent.putExtra("tttalk_webview_url", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.webview_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) ViewFinder.find(this, R.id.title_title_text)).setText(getIntent().getStringExtra("tttalk_webview_title"));
        Button backButton = (Button) ViewFinder.find(this, R.id.title_left_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        webView = (WebView) ViewFinder.find(this, R.id.web_view);
        // The helper gets a plain WebViewClient and the progress bar; the instance itself is not
        // kept.
        new WebViewHelper(this, webView, new WebViewClient(), (ProgressBar) ViewFinder.find(this, R.id.web_progress));
        webView.loadUrl(getIntent().getStringExtra("tttalk_webview_url"));
    }

    @Override
    public void onBackPressed() {
        // The null check covers a back press before onCreate has found the view.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
