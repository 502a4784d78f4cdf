/*
 * Draws a full-width panel, 150 high, with a rounded fill behind it. Its children are stacked
 * vertically, inset by padding read from the attached Stem's data. Assigning stem moves this
 * view's delegate registration from the old Stem to the new one. createChildren reads the stem
 * when it runs, so stem must be set first for any layout to be built.
 */
package com.calbeza.sportsbook.locale.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout

class LocaleStemView(context: Context): LayoutContainer(context), StemAware, DelegateAware {
    override var stem: Stem? = null
        set(value) {
            // Reassigning the same Stem returns early, so the view is never added as its delegate
            // twice.
            if (value == field) return
            // The old Stem drops this view before the new one adds it, so at most one Stem holds
            // it as a delegate.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }
    override var delegate: StatePopupListener? = null
    override var translatedStateName: String? = null

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        height = 150f

        // With no stem, no layout is assigned here; only the width and height are set.
        stem?.let { stem ->

            val bottomPadding: Float = HashedValue.bottomPaddingValue(stem.data)?.toFloat() ?: 0f
            val leftPadding: Float = stem.data.getString(HashedValue.PaddingLeft)?.toFloat() ?: 0f
            val rightPadding: Float = stem.data.getString(HashedValue.PaddingRight)?.toFloat() ?: 0f
            val topPadding: Float = stem.data.getString(HashedValue.PaddingTop)?.toFloat() ?: 0f

            layout = afterLayoutOnce(verticalLayout(leftPadding, rightPadding, bottomPadding, topPadding)) {
                // After the first layout, the parent lays out again, so this view is measured and
                // placed again within it. This is skipped unless the parent is a ValidatedLayout.
                val parent = this@LocaleStemView.parent as? ValidatedLayout ?: return@afterLayoutOnce
                parent.markLayoutDirty()
            }
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect,ThemeColors.steel, 2f)
    }
}
