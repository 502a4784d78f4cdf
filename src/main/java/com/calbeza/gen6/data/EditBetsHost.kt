package com.calbeza.gen6.data

import com.calbeza.gen6.ui.WebViewContainer

/**
 * Host container of the EditBets module and its WebView.
 */
interface EditBetsHost {
    /**
     * The WebView held by this host.
     */
    var webView: WebViewContainer?

    /**
     * The EditBets module held by this host.
     */
    var editBetsModule: Viewable

    fun setSkipConfirmBet(skip: Boolean)

    fun clearBets()

    fun addPair(id: String, data: String)

    fun whenReady(action: () -> Unit)

    fun dismiss()

    /**
     * Takes a non-null container, while the webView property may be null.
     */
    fun attachWebView(webView: WebViewContainer)
}
