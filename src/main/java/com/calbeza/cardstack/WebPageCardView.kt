/*
 * Shows a web page card under a breadcrumb switcher header and ties the web view's size and
 * vertical position to the header height, the app's usable width and top inset, and the stack's
 * slide offset. createChildren registers an App observer that resizes header, card and web view,
 * and prepareWebView repeats that sizing. onOffsetChanged and updateLayout place the web view at
 * webviewY. The header topic follows the web view's title on creation, status changes, preparation
 * and destroy.
 */
package com.calbeza.cardstack

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.lateralswitcher.BreadcrumbSwitcherView
import com.calbeza.lateralswitcher.LateralSwitcher
import com.calbeza.lateralswitcher.SwitcherListener
import com.calbeza.sportsbook.App
import kotlin.math.min

class WebPageCardView(context: Context) : WebCard(context), SwitcherListener {

    private val header: LateralSwitcher = BreadcrumbSwitcherView(context)

    override var cardstack: CardStack? = null

    private val webviewY: Float
        get() {
            val scrollY = webView?.scrollOffset?.y ?: 0f

            val headerHeight = header.cardHeaderHeight
            val offset = slideState.computeTopOffset()

            // The web view moves up as the slide offset grows and back down as the page scrolls,
            // capped at the header height: with header 60, offset 20 and scroll 0 it sits at 40,
            // while scroll 50 gives 90, clamped to 60.
            return min(headerHeight - offset + scrollY, headerHeight.toFloat())
        }

    override fun createChildren() {
        // Excluded before the superclass builds its children; the title text and cross are then
        // detached at the end.
        titleTextContainer.includeInLayout = false
        super.createChildren()
        layout = null
        // Lets switcher callbacks such as onSelectionCleared reach this card.
        header.delegate = this

        App.addObserver(this) { app ->
            header.width = app.usableWidth
            width = app.usableWidth
            val headerHeight = header.cardHeaderHeight
            val y = header.getY() + headerHeight
            // With topInset 24, the header at y 0 and height 60, paddingy is 74, so the web view
            // is 74 shorter than the card.
            val paddingy = app.topInset + y - 10f
            webView?.height = height - paddingy
            webView?.width = app.usableWidth
            width = app.usableWidth
        }

        appendChild(header)
        header.showTopic((webView?.title ?: ""))

        markTransparent()
        clipsToBounds = false
        webView?.setBackgroundColor(ThemeColors.dusk.argb)
        titleText.detach()
        cross.detach()
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillCornerRoundRect(rect, ThemeColors.ebony, cornerRadii)
    }


    companion object {
        val cornerRadii = floatArrayOf(10f, 10f, 0f, 0f)  // top-left, top-right, bottom-right, bottom-left
    }

    private fun setWebPaddingTop(px: Float) {
        webView?.evaluateScript("document.body.style.paddingTop = '${px}px';")
    }

    override fun onRefreshRequested() {
        // Refresh closes the card only once its page has loaded. Otherwise it does nothing.
        val authReady = webView?.isLoaded == true
        if (authReady) {
            // With no live delegate the refresh is dropped.
            val card = delegate?.get() ?: return
            card.onCardOpened(this)
        }
    }

    override fun onDismissed() {

    }

    override fun onDestroy() {
        super.onDestroy()
        val title = webView?.title
        header.showTopic(title ?: "")
        // Writes the current slide top offset into the page body's top padding through script.
        setWebPaddingTop(slideState.computeTopOffset())
    }

    override fun onTitleChanged(pageData: String) {

    }

    override fun onStatusChanged(url: String, previousURL: String) {
        header.showTopic((webView?.title ?: ""))
    }

    override fun onSelectionCleared() {
        val card = delegate?.get() ?: return
        // Clearing the switcher selection closes the card, unless the delegate is already gone.
        card.onClose()
    }

    override fun showBackBar() {
    }

    override fun prepareWebView(webView: WebViewContainer, adjust: (() -> Unit)?) {
        val headerHeight = header.cardHeaderHeight
        val y = header.getY() + headerHeight
        val paddingy = App.topInset + y - 10f
        // Sizing applies to the card's own web view; the argument is only detached, and nothing
        // happens when the card has none.
        val currentWebView = this.webView ?: return
        webView.detach()
        currentWebView.height = height - paddingy
        currentWebView.width = App.usableWidth

        header.showTopic((currentWebView.title ?: ""))

        // A negative vertical scroll is reset to 0 without animation.
        if (currentWebView.scrollOffset.y < 0f) currentWebView.scrollToOffset(0, false)
        // Keeps the header drawn above the web view.
        header.bringToFront()
    }

    override fun canGoBack(): Boolean {
        return true
    }

    override fun onOffsetChanged(offset: Float) {

        header.onMinimiseProgress(offset)

        val webView = this.webView

        // Repositions the web view for the new offset after the header reacts to it.
        webView?.setY(webviewY)
    }

    override fun updateLayout() {
        super.updateLayout()
        val webView = this.webView

        webView?.setY(webviewY)
    }
}
