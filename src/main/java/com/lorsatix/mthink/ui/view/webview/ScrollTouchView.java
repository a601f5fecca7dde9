package com.lorsatix.mthink.ui.view.webview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ScrollView;

/**
 * A scroll view holding a web view: a drag that starts on the web view scrolls the web page while
 * the page can still scroll, and the whole view otherwise.
 */
public class ScrollTouchView extends ScrollView {
    private final Rect webViewRect = new Rect();
    private WebView webView;

    public ScrollTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (webView != null && webView.getGlobalVisibleRect(webViewRect)
                && webViewRect.contains((int) ev.getRawX(), (int) ev.getRawY())
                && (webView.canScrollVertically(1) || webView.canScrollVertically(-1))) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
