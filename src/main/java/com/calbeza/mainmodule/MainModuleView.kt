/*
 * Builds a card page that adds its children only when a config value equals "1"; otherwise it
 * schedules its own detach and adds nothing. createChildren derives targetUrl from the page URL
 * fragment, appends children in fixed order, then registers an App observer whose callback marks
 * layout dirty. onLayoutRequested then stretches the children to App.usableWidth. hideLoadingBar
 * removes that observer before delegating to the superclass.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.cardstack.CardWebPage
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

/** Card page that stacks a header bar, search header, banner background,
 *  five tiles and a market strip over the current webview page. */
class MainModuleView(context: Context) : CardWebPage(context) {

    private val titleBar = SportsIconBar(context)
    private val navBar = SearchHeaderView(context)
    private val contentStrip = BannerBackground(context)
    private val banner = MarketStripView(context)
    private val tiles = mutableListOf<FooterBar>()

    override fun createChildren() {
        val active = DataRegistry.instance.configHolder?.getString(HashedValue.configKey) == "1"
        if (!active) {
            // Detach is deferred through invokeLater rather than run during child creation.
            DataRegistry.instance.validator.invokeLater { detach() }
            return
        }
        val page = webview ?: return
        page.removeDelegate(this)

        val segments = page.currentURL.split("#")
        // Only the text after the first "#" is kept: "a#/IP/B2/#x" yields "/IP/B2/", and a URL
        // without "#" falls back to "/IP/B1/".
        targetUrl = if (segments.size < 2) "/IP/B1/" else segments[1]

        appendChild(titleBar)
        appendChild(navBar)
        appendChild(contentStrip)
        // One FooterBar per offset, so five tiles spaced 79 units apart.
        tileOffsets.forEach { offset ->
            val tile = FooterBar(context)
            tile.y = offset
            appendChild(tile)
            tiles.add(tile)
        }
        appendChild(banner)

        App.addObserver(this) { markLayoutDirty() }

        DataRegistry.instance.validator.invokeLater { showLoadingBar(page) }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
    }

    override fun onLayoutRequested() {
        loadingBar?.width = width
        titleBar.width = App.usableWidth
        contentStrip.width = App.usableWidth
        banner.width = App.usableWidth
        tiles.forEach { it.width = App.usableWidth }
    }

    override fun hideLoadingBar() {
        // Undoes the observer registered in createChildren, stopping further layout invalidation
        // from App changes.
        App.removeObserver(this)
        navBar.bindToAppSize()
        super.hideLoadingBar()
    }

    private companion object {
        val tileOffsets = arrayOf(276.0f, 355.0f, 434.0f, 513.0f, 592.0f)
    }
}
