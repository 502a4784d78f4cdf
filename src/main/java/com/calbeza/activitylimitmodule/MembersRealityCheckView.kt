/*
 * Hosts the members reality-check page in a web view popup. The URL is built at construction, and
 * createChildren attaches the web view and loads it. The page's messages go to
 * RealityCheckMessageHandler, which reports to membersRealityCheckDelegate and closes the popup.
 * Detaching destroys the web view and removes the size observer.
 */
package com.calbeza.activitylimitmodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.sportsbook.App

class MembersRealityCheckView(context: Context) : ValidatedLayout(context),
    PopupComponent, ViewEventListener {

    var membersRealityCheckDelegate: RealityCheckDelegate? = null
    var urlPath: String

    internal var webView: WebViewContainer

    init {
        // Every "www" in the host string becomes "members".
        val baseUrlString = DataRegistry.config.domain.toHostWithScheme()
            .replace("www", "members")

        val productId = "1"

        // The page id, the fixed product id and the user's platform id go out as query parameters.
        urlPath = "${baseUrlString}redirectionapi/router?pageid=60&prdid=${productId}&platformid=${DataRegistry.user.platformId}"


        webView = WebViewContainer(context)
    }

    public override fun createChildren() {
        includeInLayout = false
        webView.suspended = false
        webView.addDelegate(this)

        // Keeps the web view at the usable screen width on every resize.
        App.addObserver(this) { rootLayout ->
            height = rootLayout.usableWidth
            width = rootLayout.screenWidth
            webView.height = height
            webView.width = width
        }

        appendChild(webView)

        // Registered before loadFullUrl so the page's IFRAME_LOADED message can reach the handler.
        webView.registerMessageHandler(RealityCheckMessageHandler(this), NativeEvent.Members)

        webView.loadFullUrl(urlPath)
    }

    override fun onDetachedFromWindow() {
        // Releases the web view and the resize observer before the base class detaches.
        webView.destroy()
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
