/*
 * Receives page events from DelegatingWebViewClient; onUrlLoading returning true stops the load.
 */
package com.calbeza.gen6.ui

interface WebViewCallbacks {

    fun onUrlLoading(uri: String, isMainFrame:Boolean): Boolean

    fun onPageFinished(url: String)

    fun onPageStarted(url: String)
}
