/*
 * Forwards WebView page-start, page-finish and URL-loading events to a WebViewCallbacks delegate,
 * and tracks in isPageFinished whether a page load is under way.
 */
package com.calbeza.gen6.ui

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class DelegatingWebViewClient(private val delegate: WebViewCallbacks): WebViewClient() {

    /**
     * Starts true, so a client that has loaded nothing reports no load in progress; onPageStarted
     * clears it and onPageFinished sets it again.
     */
    var isPageFinished: Boolean = true

    final override fun onPageFinished(view: WebView?, url: String?) {
        isPageFinished = true
        url?.let { delegate.onPageFinished(it) }
        super.onPageFinished(view, url)
    }

    final override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isPageFinished = false
        url?.let { delegate.onPageStarted(it) }
        super.onPageStarted(view, url, favicon)
    }

    final override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // The delegate's answer is returned as is, and true stops the WebView's own load; a null
        // request is passed as the string "null" and treated as main frame.
        return if (delegate.onUrlLoading(request?.url.toString(), request?.isForMainFrame ?: true)) {
            true
        } else {
            false
        }
    }

    /**
     * In this string-URL overload the delegate hears the URL, but its answer is dropped and the
     * default result is returned.
     */
    final override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url?.let { delegate.onUrlLoading(it, true) }
        return super.shouldOverrideUrlLoading(view, url)
    }
}
