/*
 * Hosts the web home page in a WebView built in onCreateView; refreshHome loads the server's root
 * URL from UrlBuilder and can be called from outside at any time.
 */
package com.lorsatix.mthink.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.ViewFinder;

import api.UrlBuilder;

/**
 * The home tab: the organisation's web home page, reloaded each time the tab is selected.
 */
public class HomeFragment extends PageFragment
{
    private WebView webView;

    public static HomeFragment newInstance()
    {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        webView = (WebView) ViewFinder.find(view, R.id.home_web_view);
        // A WebViewClient keeps link navigation inside this view instead of handing it to another
        // app.
        webView.setWebViewClient(new WebViewClient());
        refreshHome();
        return view;
    }

    public void refreshHome()
    {
        // Called before the view exists, this does nothing; onCreateView then loads the page
        // itself.
        if (webView != null)
            webView.loadUrl(UrlBuilder.buildUrl("/"));
    }
}
