/*
 * Web view client that passes every resource request unchanged to DelegatingWebViewClient, which
 * gets the given callbacks as its delegate.
 */
package com.calbeza.cardstack

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.calbeza.gen6.ui.DelegatingWebViewClient
import com.calbeza.gen6.ui.WebViewCallbacks

class InterceptingWebViewClient(delegate: WebViewCallbacks) : DelegatingWebViewClient(delegate){
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }
}
