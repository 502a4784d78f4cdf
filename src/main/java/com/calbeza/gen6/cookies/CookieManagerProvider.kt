/*
 * Supplies the shared WebView CookieManager, either through getWebViewInstance or as a function
 * object that WebViewCookieManager hands to lazy.
 */
package com.calbeza.gen6.cookies

import android.webkit.CookieManager

internal object CookieManagerProvider : () -> CookieManager {
    fun getWebViewInstance(): CookieManager = CookieManager.getInstance()

    override fun invoke(): CookieManager = CookieManager.getInstance()
}
