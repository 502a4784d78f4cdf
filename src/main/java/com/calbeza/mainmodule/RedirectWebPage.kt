/*
 * Hosts a full-size web view that loads a members redirect address and can be removed as a popup.
 * createChildren sizes the page from App updates, then appends the web view and loads it.
 * onLayoutRequested copies the page's size onto the web view. Detaching destroys the web view and
 * removes the App observer.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.sportsbook.App

class RedirectWebPage(context: Context): ValidatedLayout(context), PopupComponent{

    /**
     * Owned by this page and destroyed in onDetachedFromWindow.
     */
    internal val webview = WebViewContainer(context)

    override fun createChildren() {
        // Size follows App updates, with height from heightDp and width from usableWidth. The
        // observer is removed on detach.
        App.addObserver(this){
            height = it.heightDp
            width = it.usableWidth
        }
        includeInLayout = false
        webview.suspended = false
        appendChild(webview)
        // Members events from the page go to a handler that is given this page.
        webview.registerMessageHandler(UserNotificationMessageHandler(this), NativeEvent.Members)
        webview.loadFullUrl(url)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        webview.destroy()
        App.removeObserver(this)
    }

    override fun onLayoutRequested() {
        webview.width = width
        webview.height = height
    }
    /**
     * Every "www" in the configured host is replaced with "members". The platform id is read from
     * the current user when the page is constructed.
     */
    var url: String = buildString {
        append(DataRegistry.config.domain.toHostWithScheme().replace("www","members"))
        append("/redirectionapi/router?pageid=2&prdid=1&platformid=${DataRegistry.user.platformId}")
    }
    /**
     * Removes the given page from the popup manager.
     */
    class DismissAction(private val page: RedirectWebPage) {
        fun hide() {
            PopupManager.PopupOps.removePopup(page)
        }
    }
}
