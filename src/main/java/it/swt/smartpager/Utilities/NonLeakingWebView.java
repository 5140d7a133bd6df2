/*
 * A WebView that, once detached, stops loading, swaps in a bare WebViewClient, drops its chrome
 * client and child views, and then destroys itself, so it can't be used again after leaving its
 * window.
 */
package it.swt.smartpager.Utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView built on the application context, so it holds no reference to the Activity that
 * inflates it. When it leaves its window it drops the clients the Activity gave it and is
 * destroyed.
 */
public class NonLeakingWebView extends WebView {

    public NonLeakingWebView(Context context, AttributeSet attrs) {
        // The inflating context is replaced by the application context before the WebView is
        // built.
        super(context.getApplicationContext(), attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoading();
        setWebViewClient(new WebViewClient());
        setWebChromeClient(null);
        removeAllViews();
        destroy();
    }
}
