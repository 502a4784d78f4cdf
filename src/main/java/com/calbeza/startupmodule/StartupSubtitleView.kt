package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App
import com.calbeza.gen6.data.HashedValue

class StartupSubtitleView(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null

    private var observing = false

    override fun createChildren() {
        observe()
    }

    private fun observe() {
        observing = true
        // With no stem, only the position is observed, so width and padding are never set here.
        val currentStem = stem
        App.addObserver(this) {
            // For heightDp 800, y = 200 + 400 - 50 = 550.
            // Places the view a quarter height below the vertical centre, raised by 50
            y = it.heightDp / 2 / 2 + it.heightDp / 2 - 50f
            if (currentStem == null) return@addObserver
            width = it.usableWidth
            // The top padding comes from the stem's topPadding value and falls back to 15 when it
            // is absent.
            layout = verticalLayout(top = HashedValue.topPadding(currentStem.data)?.toFloat() ?: 15f)
        }
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        observing = false
        super.onDetachedFromWindow()
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        if (!observing) observe()
    }

}
