/*
 * WebView callbacks that keep page loads inside the WebView, hide an optional progress bar a fixed
 * delay after each page finishes, and clear the back history when a page finishes in a visible
 * WebView. The progress bar must be given through setProgressBar, and history is cleared only when
 * the constructor that takes a WebView was used.
 */
package com.selverel.lakme.makeuppro.common;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Page Loading callbacks
 */
public class WebPageClient extends WebViewClient {
    Context context;
    ProgressBar progressBar;
    WebView webView;
    /**
     * Milliseconds between a page finishing and the progress bar being hidden; 5000 unless the
     * delay constructor sets it.
     */
    int delayMs = 5000;

    public WebPageClient(Context context){
        this.context = context;
    }

    public WebPageClient(Context context, int delayMs) {
        this.context = context;
        this.delayMs = delayMs;
    }

    public WebPageClient(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String host = Uri.parse(url).getHost();
        if ("www.example.com".equals(host)) {
        }
        // Returning false lets the WebView load the URL itself.
        return false;
    }

    public void setProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if(progressBar != null){
            // The Handler binds to the looper of the thread calling onPageFinished, the UI thread,
            // so the delayed hide runs there.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }, delayMs);
        }

        // this will clear the back history of the attached webview
        if (webView != null && webView.getVisibility() == View.VISIBLE) webView.clearHistory();
    }
}
