package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemView
import com.calbeza.sportsbook.App

class StemBarView(context: Context) : StemView(context) {

    override var stem: Stem? = null

    override fun createChildren() {
        // Without a stem nothing is sized.
        val stem = stem ?: return
        height = 1f
        // A missing or non-numeric width value defaults to 1, the full usable width.
        val widthMultiplier = stem.data.getString(HashedValue.widthKey())?.toFloatOrNull() ?: 1f
        var barWidth = App.usableWidth * widthMultiplier
        // The bar is centred. For example, usableWidth 800 and factor 0.5 give width 400 and left
        // 200.
        var barLeft = (App.usableWidth - barWidth) / 2

        val paddingFrom = stem.parent?.data?.let { HashedValue.paddingFrom(it) }?.toFloatOrNull() ?: 0f

        // Padding extends the bar leftward only. Padding 20 turns left 200 and width 400 into 180
        // and 420, and the right edge stays put.
        barLeft -= paddingFrom
        barWidth += paddingFrom

        x = barLeft
        width = barWidth
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.stone)
    }
}
