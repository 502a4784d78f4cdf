/*
 * Pairs a java.net CookieManager, backed by a PersistentCookieStore and accepting cookies only
 * from their original server, with the WebView CookieManager, so both can be cleared or synced
 * together.
 */
package com.calbeza.gen6.cookies

import android.content.Context
import java.net.CookieManager
import java.net.CookiePolicy

internal class WebViewCookieManager(val context: Context) : CookieManager(PersistentCookieStore(context), CookiePolicy.ACCEPT_ORIGINAL_SERVER) {
    val webViewManager: android.webkit.CookieManager by lazy(CookieManagerProvider)

    /**
     * Reading webViewManager here resolves the lazy at construction.
     */
    init {
        webViewManager.setAcceptCookie(true)
    }

    fun clearAll() {
        cookieStore.removeAll()
        webViewManager.removeAllCookies(null)
        webViewManager.flush()

    }

    fun syncToWebView() {
        cookieStore.syncToWebView()
    }
}
