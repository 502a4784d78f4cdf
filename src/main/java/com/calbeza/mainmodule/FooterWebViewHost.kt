/*
 * Keeps a footer view positioned inside a scrolling web view. The host stores the footer, its last
 * known height, the last content height and a resize flag. attachFooter adds the footer and
 * installs the draw callback. footerHeightChanged pushes padding and min-height into the page and
 * caches the height. The draw callback then reads that cached height to place the footer on each
 * draw where the content height changed or a resize was flagged.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.ui.ScrollWebView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.fromPixels

/**
 * Coordinates footer attachment and layout behavior for a web view host.
 */
interface FooterWebViewHost {
    var webview: ScrollWebView
    var footer: ValidatedLayout?
    var footerHeight: Float
    var screenResized: Boolean
    var oldWebviewHeight: Int

    /**
     * Sets the page's min-height to the viewport height in layout units plus the footer height. A
     * viewport of 600 with a 79 footer gives 679px.
     */
    fun refreshLayout() {
        webview.evaluateJavascript("document.body.style.minHeight='${
            ValidatedLayout.fromPixels(webview.height.toFloat()) + (footer?.height ?: 0f)}px';", null)
    }

    fun attachFooter(footer: ValidatedLayout) {
        // Removes the given footer if the web view already has children, so attaching it again
        // does not add it twice.
        if (webview.childCount >= 1) webview.removeView(footer)
        webview.addView(footer)
        footer.onAttachedToParent()
        webview.onDrawCallback = createOnDrawCallback()
    }

    fun footerHeightChanged(screenResized: Boolean = false) {
        // Bottom padding equal to the footer height keeps page content from being hidden under the
        // footer.
        webview.evaluateJavascript("document.body.style.paddingBottom = '${footer?.height ?: 0f}px';", null)
        refreshLayout()
        footerHeight = footer?.height ?: 0f
        if (screenResized) this.screenResized = true
    }

    // Places the footer at the bottom of the viewport when the content is short,
    // otherwise directly below the content
    fun createOnDrawCallback(): () -> Unit = {
        val webviewContentHeight = webview.contentHeight
        if (oldWebviewHeight != webviewContentHeight || screenResized) {
            oldWebviewHeight = webviewContentHeight
            // The 10-unit slack treats nearly-short pages as short. With a viewport of 600,
            // content of 605 pins the footer at y 600. Content of 900 with a 79 footer puts it at
            // 821.
            if (webviewContentHeight <= (ValidatedLayout.fromPixels(webview.height.toFloat()) + 10))
                footer?.y = ValidatedLayout.fromPixels(webview.height.toFloat())
            else
                footer?.y = webviewContentHeight - footerHeight
            screenResized = false
        }
    }
}
