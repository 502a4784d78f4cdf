/*
 * A popup hosting a transparent web view that loads a redirection page on the members host, with
 * an EscalationBridge registered on the Members channel to handle the page's completion and
 * navigation messages. createChildren loads the page and observes App to size the popup. Detaching
 * destroys the web view, and reading the hide animation stops observing App.
 */
package com.calbeza.pushmessagemodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.sportsbook.App

class MembersView(context: Context):
    ValidatedLayout(context), PopupComponent {

    private val webView = WebViewContainer(context)

    internal var path = "/redirectionapi/router?pageid=61&prdid=1&platformid=${DataRegistry.user.platformId}"

    var completed: (() -> Unit)? = null

    override fun createChildren() {
        webView.suspended = false
        webView.backgroundColor = ThemeColors.transparent
        webView.markTransparent()
        appendChild(webView)

        webView.loadFullUrl("${DataRegistry.config.domain.toHostWithScheme().replace("www", "members")}$path")
        webView.registerMessageHandler(EscalationBridge(this), NativeEvent.Members)

        App.addObserver(this, updater = {
            width = it.usableWidth
            height = it.heightDp

        })

        // The web view gets the popup's size at this point; the observer above updates only the
        // popup's own width and height.
        webView.width = width
        webView.height = height
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        webView.destroy()
    }

    override val hideAnimation: TweenAnimation
        get() {
        App.removeObserver(this)
        return super<PopupComponent>.hideAnimation
    }

}
