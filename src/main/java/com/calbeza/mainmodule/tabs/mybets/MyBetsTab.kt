/*
 * Web-page card that builds its content only when the config value is "1" and otherwise detaches
 * on a later validator pass. When enabled, it takes the target path from the webview URL, appends
 * four child views and starts the loading bar on a later pass. An App observer marks layout dirty
 * so that onLayoutRequested re-widens the children to App.usableWidth, until hideLoadingBar
 * removes that observer.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.cardstack.CardWebPage
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class MyBetsTab(context: Context): CardWebPage(context) {

    private val loadingView = MyBetsHeaderBar(context)
    private val fallbackView = MyBetsHeaderView(context)
    private val footerView = MyBetsSeparator(context)
    private val panelView = MyBetsPanel(context)

    final override fun createChildren() {
        if (DataRegistry.configHolder?.getString(HashedValue.mybetsEnabledKey()) != "1") {
            DataRegistry.validator.invokeLater { detach() }
            return
        }

        val web = webview ?: return
        web.removeDelegate(this)

        // Use the part after "#" of the current URL as the target, if there is one.
        targetUrl =
            web.currentURL.split("#").run { if (web.currentURL == "" || size < 2)
                "/MB/" else get(1) }

        appendChild(loadingView)
        appendChild(fallbackView)
        appendChild(footerView)
        appendChild(panelView)

        App.addObserver(this) {
            markLayoutDirty()
        }

        DataRegistry.validator.invokeLater {
            showLoadingBar(web)
        }
    }

    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
    }

    final override fun onLayoutRequested() {
        loadingBar?.width = width
        loadingView.width = App.usableWidth
        fallbackView.width = App.usableWidth
        footerView.width = App.usableWidth
        panelView.width = App.usableWidth
    }

    final override fun hideLoadingBar() {
        App.removeObserver(this)
        super.hideLoadingBar()
    }
}
