/*
 * Shows a dusk card with a line along its top while its web view loads. createChildren runs only
 * when the config value is "1" and a web view exists; it retargets to the URL's '#' fragment, adds
 * skeleton children and defers showing the loading bar. hideLoadingBar later hooks the skeleton
 * views up before the base class hides the bar.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.cardstack.CardWebPage
import com.calbeza.cardstack.LoadingBar
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.WebViewContainer

/**
 * Card web page that shows a skeleton layout while its web view loads.
 */
internal class WebViewCard(context: Context): CardWebPage(context){
    //-----------------------------------------------------
    override var loadingBar: LoadingBar? = null
    override var webview: WebViewContainer? = null
    override var targetUrl: String = ""
    //-----------------------------------------------------
    private  var gradientStart: Point2 = Point2(0f, 0f)
    private  var gradientEnd: Point2 = Point2(0f,0f)
    //
    private val skeletonView = SeparatorView(context)
    private val progressView = AtoZMenuView4(context)
    //
    override fun createChildren() {
        // Any other value, including a null configHolder, adds no children and defers detach
        // through the validator instead of running it inline.
        if((DataRegistry.configHolder?.getString(HashedValue.configKey)) != "1"){
            // Config flag not set: detach on the next validation
            DataRegistry.validator.invokeLater {
                detach()
            }
            return
        }
        //---- WebView ---------------------------------------------------------------------
        val webView = webview
        // With no web view the card likewise detaches later.
        if(webView == null){
            DataRegistry.validator.invokeLater {
                detach()
            }
            return
        }

        //---- Skeleton Construction ---------------------------------------------------------------------
        val urlStr: String = if(webView.currentURL != "") webView.currentURL else targetUrl
        //---- check ----------------------
        val strParts = urlStr.split("#", ignoreCase = false, limit = 0)

        // urlStr is currentURL when non-empty, else targetUrl; limit 0 keeps every part, so
        // "a#b#c" gives three parts and only "b" is used, while a URL without '#' gives one part
        // and only traces.
        if(strParts.size  <= 1){
            ErrorReporter.trace("Unable to show skeleton for URL ${webview?.currentURL}")
            return
        }
        //---- switch target to the fragment after '#' ----------------------
        webView.removeDelegate(this)
        // The card stops being a web view delegate before the fragment becomes its target.
        setTargetURL(strParts[1])
        //---- construct and deploy skeleton with progress
        appendChild(SkeletonTitleBar(context))
        appendChild(skeletonView)
        appendChild(progressView)

        DataRegistry.validator.invokeLater {
            showLoadingBar(webView)
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        graphics.drawLine(ThemeColors.denim, 4f, gradientStart, gradientEnd)
    }

    override fun updateFrame() {
        val w = width
        // gradientEnd tracks the width, so on a 300-wide card the line runs from (0, 0) to (300,
        // 0).
        gradientEnd = Point2(w, 0f)
        super.updateFrame()
    }

    override fun onLayoutRequested() {
        loadingBar?.width = width
    }

    override fun hideLoadingBar() {
        // Both skeleton views are registered before the base class hides the bar.
        skeletonView.registerWithApp()
        progressView.subscribeToApp()
        super.hideLoadingBar()
    }
}
