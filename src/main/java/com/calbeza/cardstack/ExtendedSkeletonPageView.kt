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

internal class ExtendedSkeletonPageView(context: Context) : CardWebPage(context){

        override var webview: WebViewContainer? = null
        override var loadingBar: LoadingBar? = null
        override var baseline: Number? = null
        override var targetUrl: String = ""
        private val cardHeader = BaseCardView(context)
        private val headerBar = BaseCardView(context)
        private val secondLayer = BaseCardView(context)
        private val thirdLayer = BaseCardView(context)
        private val footerLayer = BaseCardView(context)
        private val cardBar = HeaderBar(context)
        private val topBanner = GradientBar(context)

        override fun createChildren() {
            // The skeleton is only shown when the config flag is "1"
            if (DataRegistry.configHolder?.getString(HashedValue.skeletonKey) != "1") {
                // A missing configHolder counts as off too. The detach is deferred through
                // invokeLater and is not done during child creation.
                DataRegistry.validator.invokeLater { detach() }
                return
            }

            webview?.let {
                // The target URL is the part after '#'
                val newLink = it.currentURL.split("#")
                // Without a '#', no children are added, the view stays attached and only a trace
                // is logged.
                if (newLink.size > 1) {
                    it.removeDelegate(this)
                    setTargetURL(newLink[1])
                    width = App.usableWidth
                    // Append order sets child order: cardBar and topBanner first, then the five
                    // layers from top to bottom.
                    appendChild(cardBar)
                    appendChild(topBanner)
                    appendChild(cardHeader)
                    appendChild(headerBar)
                    appendChild(secondLayer)
                    appendChild(thirdLayer)
                    appendChild(footerLayer)

                    // Updates width from the object passed in and marks layout dirty, so
                    // onLayoutRequested sizes the layers again; hideLoadingBar removes this
                    // observer.
                    App.addObserver(this) {
                        width = it.usableWidth
                        markLayoutDirty()
                    }

                    appendChild(FooterCardView(context))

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
            cardHeader.width = App.usableWidth
            headerBar.width = App.usableWidth
            secondLayer.width = App.usableWidth
            thirdLayer.width = App.usableWidth
            footerLayer.width = App.usableWidth
            cardBar.width = App.usableWidth
            topBanner.width = App.usableWidth
            // The loading bar follows this view's width rather than reading App directly.
            loadingBar?.width = width

            // The first four layers step by 79 (150, 229, 308, 387). The footer layer sits 79
            // below the third. cardBar and topBanner keep their own y.
            cardHeader.y = 150f
            headerBar.y = 229f
            secondLayer.y = 308f
            thirdLayer.y = 387f
            footerLayer.y = 466f
        }

        override fun hideLoadingBar() {
            // The width observer is removed before the base class hides the bar.
            App.removeObserver(this)
            super.hideLoadingBar()
        }

    }
