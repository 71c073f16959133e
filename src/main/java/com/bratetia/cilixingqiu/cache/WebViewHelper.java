/*
 * Creates and tears down WebViews used to load pages. createWebView turns on JavaScript and DOM
 * storage and attaches the view so it fills the given container; destroyWebView reverses that.
 * Callers pair the two calls for each view.
 */
package com.bratetia.cilixingqiu.cache;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The hidden WebView the screens scrape their pages with.
 */
public class WebViewHelper {
    public static WebView createWebView(Context context, ViewGroup container) {
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The view is already in the container when it is returned, so the caller must not add it
        // again.
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    public static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        // Detaches first, then stops and destroys; a view that was never attached skips the
        // removal, and null does nothing.
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.stopLoading();
        webView.destroy();
    }
}
