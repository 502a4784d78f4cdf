package com.calbeza.gen6.data

import com.calbeza.gen6.ui.WebViewContainer

/**
 * Host container of the EditBets module and its WebView.
 */
interface EditBetsHost {
    /**
     * The WebView held by this host.
     */
    var webView: WebViewContainer

    /**
     * The EditBets module held by this host.
     */
    var editBetsModule: Viewable?

    fun setSkipConfirmBet(skip: Boolean)

    fun clearBets()

    fun addPair(id: String, data: String)

    fun whenReady(action: () -> Unit)

    fun dismiss()

    /**
     * Takes the container the bets are mirrored into (not the host's own webView).
     */
    fun attachWebView(webView: WebViewContainer)
}
