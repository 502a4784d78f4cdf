package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

/**
 * A tappable row widget.
 *
 * Contains a bordered background and a [StemAttributeTextView] bound to the
 * stem's text attribute. Tapping the row notifies [delegate].
 *
 * @param context Android context
 */
class StemRowView(context: Context) : ValidatedLayout(context), StemAware, DelegateOwner {
    /**
     * A tap before this is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var delegate: StartupCallbacks

    /**
     * The stem that holds data for this widget.
     */
    override var stem: Stem? = null

    /**
     * Background rectangle view
     */
    private val backgroundView = StemRowBackground(context)

    /**
     * Stem-bound text view — reads the named attribute and displays it.
     */
    private val barView = StemAttributeTextView(context)

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        height = 46f

        barView.moduleName = ModuleName.StartupModule
        barView.stemAttributeName = HashedValue.text
        // Copied once here; a later change to stem is not passed on to barView.
        barView.stem = stem

        // barView width follows usableWidth each time the callback runs.
        App.addObserver(this) {
            barView.width = it.usableWidth
            barView.height = 46f
        }

        // Missing attributes fall back to size "18", letter "1", colour "26ffbe" and shadow "0".
        barView.textFormat = PageTypeRegistry.textStyleOf(
            stem?.data?.getString(HashedValue.textSize)   ?: "18",
            stem?.data?.getString(HashedValue.textLetter) ?: "1",
            stem?.data?.getString(HashedValue.textColor)  ?: "26ffbe",
            stem?.data?.getString(HashedValue.textShadow) ?: "0",
        )

        // The background is appended first, so the text draws on top of it.
        appendChild(backgroundView)
        appendChild(barView)
        tapHandler = {
            delegate.onWelcomeReset()
        }
    }

    /**
     * Both children are 46 tall like the row, so only horizontal centring is needed.
     */
    override fun onLayoutRequested() {
        alignOps.align(this, backgroundView)
        alignOps.align(this, barView)
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * Stroke bordered background for the row. Its width depends on whether the
     * app width exceeds a breakpoint read from the stem.
     *
     * @param context
     */
    class StemRowBackground(context: Context) : ValidatedLayout(context), StemAware {

        override var stem: Stem? = null

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.drawRoundRectWithBorder(
                rect,
                ThemeColors.transparent,
                ThemeColors.forest,
                1f,
                2f
            )
        }

        override fun createChildren() {
            markTransparent()
            height = 46f
            App.addObserver(this) {
                // A non-numeric width string makes toFloat throw. With the defaults, a
                // usableWidth of 800 gives a width of 500 and 600 gives 285.
                val breakpoint = stem?.data?.let { data -> HashedValue.widthBreakpoint(data) }?.toFloat() ?: 744f
                val wideWidth = stem?.data?.getString(HashedValue.wideWidth)?.toFloat() ?: 500f
                val narrowWidth = stem?.data?.getString(HashedValue.narrowWidth)?.toFloat() ?: 285f
                width = if (it.usableWidth > breakpoint) wideWidth else narrowWidth
            }
        }

        override fun onDetachedFromWindow() {
            App.removeObserver(this)
            super.onDetachedFromWindow()
        }
    }
}
