package com.calbeza.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

class SearchHeaderView(context: Context) : ValidatedLayout(context) {

    private val searchBox  = SiteSearchView(context)

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.gunmetal)
    }

    fun bindToAppSize() {
        App.removeObserver(this)
    }

    override fun createChildren() {
        height = 70f
        // Keeps the header and search box as wide as App.usableWidth on every size change, until
        // bindToAppSize removes the observer.
        App.addObserver(this) {
            width = it.usableWidth
            searchBox.width = it.usableWidth
        }
        // 128 matches SportsIconBar's height.
        y = 70f + 58f
        appendChild(searchBox)
    }
}
