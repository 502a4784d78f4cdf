package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

internal class SkeletonPageView (context: Context) : CardWebPage(context) {

    override var webview: WebViewContainer? = null
    override var loadingBar: LoadingBar? = null
    override var baseline: Number? = null
    override var targetUrl: String = ""
    private val headerBar = StackDividerTall(context)
    private val secondLayer = StackDividerTall(context)
    private val footerBar = StackDividerShort(context)

    override fun createChildren() {
        // The skeleton is only shown when the config flag is "1"
        if (DataRegistry.configHolder?.getString(HashedValue.skeletonKey) != "1") {
            // A missing configHolder counts as off too; the detach runs later through invokeLater.
            DataRegistry.validator.invokeLater { detach() }
            return
        }

        webview?.let {
            // The target URL is the part after '#'
            val newLink = it.currentURL.split("#")
            // Without a '#', no dividers are added, the view stays attached and only a trace is
            // logged.
            if (newLink.size > 1) {
                it.removeDelegate(this)
                setTargetURL(newLink[1])
                width = App.usableWidth
                // The short footer bar is appended before the two tall dividers.
                appendChild(footerBar)
                appendChild(headerBar)
                appendChild(secondLayer)

                // Keeps this width in step with App.usableWidth until hideLoadingBar removes the
                // observer.
                App.addObserver(this) {
                    width = App.usableWidth
                    markLayoutDirty()
                }

                DataRegistry.validator.invokeLater {
                    showLoadingBar(it)
                }
            } else ErrorReporter.trace("Unable to show skeleton for URL ${it.currentURL}")
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawHorizontalBorders(rect, ThemeColors.dusk, ThemeColors.denim, 1f)
    }

    override fun onLayoutRequested() {
        headerBar.width = App.usableWidth
        secondLayer.width = App.usableWidth
        footerBar.width = App.usableWidth
        // The loading bar takes this view's width, which the observer keeps equal to the usable
        // width.
        loadingBar?.width = width

        // The tall dividers sit 103 apart, at 103 and 206; footerBar keeps its own y.
        headerBar.y = 103f
        secondLayer.y = 206f
    }

    override fun hideLoadingBar() {
        // Width updates stop before the base class hides the bar.
        App.removeObserver(this)
        super.hideLoadingBar()
    }

}
