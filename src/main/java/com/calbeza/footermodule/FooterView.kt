/*
 * Builds a 300-wide popup: a header row holding bold stem text and a cross button, above a scroll
 * area that holds a FooterList. createChildren assembles this tree only when stem is set, and it
 * copies currentProperty and delegate into the list, so both must be assigned first.
 * onLayoutRequested sizes the scroll area and list to the view before the base layout runs. show
 * registers the view with PopupManager, and notifyChanged removes it again when the header's cross
 * is tapped.
 */
package com.calbeza.footermodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ScrollContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class FooterView(context: Context) : LayoutContainer(context), PopupComponent, FooterListener, StemAware {
    override var stem: Stem? = null
    var delegate: FooterListDelegate? = null
    var currentProperty: String = ""
    private val scroll: ScrollContainer by lazy { ScrollContainer(context) }
    private val renderer: FooterList by lazy { FooterList(context) }
    private val header: FooterHeader by lazy { FooterHeader(context) }

    override fun createChildren() {
        // Without a stem, no children are built and no layout is installed.
        if (stem == null) return

        // The block passed to afterLayoutOnce queues a scroll to the list's scrollTop (0 when that
        // is null). It then aligns this view within its parent and centers it vertically, but only
        // when the parent is a ValidatedLayout.
        layout = afterLayoutOnce(verticalLayout()) {
            DataRegistry.validator.invokeLater {
                scroll.scrollTo(0, renderer.scrollTop?.toInt() ?: 0)
            }

            parent?.let {
                if (it is ValidatedLayout) {
                    ValidatedLayout.alignOps.align(it, this@FooterView)
                    ValidatedLayout.alignOps.centerVertically(it, this@FooterView)
                }
            }
        }

        width = 300f
        header.delegate = this
        header.stem = stem
        appendChild(header)
        appendChild(scroll)
        // The list goes into the scroll area (it was removed here, so the popup showed no rows).
        scroll.appendChild(renderer)
        // These values are copied only here, so assigning currentProperty or delegate on this view
        // afterwards does not reach the list.
        renderer.currentProperty = currentProperty
        renderer.delegate = delegate
    }

    override fun onCreateChildren() {
        stem?.let {
            // The stem reaches the list through replaceStem, and nothing happens while stem is
            // null.
            renderer.replaceStem(it)
        }
    }

    override fun onLayoutRequested() {
        // The scroll area and list take this view's size before the base layout runs, so that
        // layout works with these sizes.
        scroll.height = height
        scroll.width = width
        renderer.height = height
        renderer.width = width

        super.onLayoutRequested()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.steel)
    }

    override fun show() {
        // notifyChanged removes this same instance from PopupManager.
        PopupManager.addPopup(this)
    }

    /**
     * The header's cross tap arrives here through its delegate and closes the popup (it called
     * show's addPopup again, so the popup could not be closed).
     */
    override fun notifyChanged() {
        PopupManager.removePopup(this)
    }

    class CrossButton(context: Context) : ValidatedLayout(context) {
        /**
         * These points are the endpoints of the two strokes of the X: the diagonals of the square
         * spanning 17 to 29 inside the 44 by 44 button.
         */
        private val lines = arrayOf(
            Point2(17f, 17f),
            Point2(29f, 29f),
            Point2(17f, 29f),
            Point2(29f, 17f)
        )

        override fun createChildren() {
            width = 44f
            height = 44f
            markTransparent()
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawLine(ThemeColors.gunmetal, 1f, lines[0], lines[1])
            graphics.drawLine(ThemeColors.gunmetal, 1f, lines[2], lines[3])
        }

        override fun updateFrame() {
            // The same fixed points are reassigned before the base frame update, so the X stays in
            // place.
            lines[0] = Point2(17f, 17f)
            lines[1] = Point2(29f, 29f)
            lines[2] = Point2(17f, 29f)
            lines[3] = Point2(29f, 17f)
            super.updateFrame()
        }
    }

    class FooterHeader(context: Context) : ValidatedLayout(context), StemAware {
        override var stem: Stem? = null
        var delegate: FooterListener? = null
        private val headerText: FooterModule by lazy { FooterModule(context) }
        val cross: CrossButton by lazy { CrossButton(context) }
        /**
         * These points are built at construction from the header's size at that moment.
         * updateFrame moves them to the current bottom edge before each base frame update.
         */
        private val borderPoints = arrayOf(
            Point2(0f, height),
            Point2(width, height)
        )

        override fun onLayoutRequested() {
            headerText.paddingLeft = 11f
            ValidatedLayout.alignOps.centerVertically(this@FooterHeader, cross)
            ValidatedLayout.alignOps.centerVertically(this@FooterHeader, headerText)

            // This right-aligns the cross: with a width of 300 and a 44-wide button, x is 256.
            cross.x = width - cross.width
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.steel)
            graphics.drawLine(ThemeColors.pewter, 1f, borderPoints[0], borderPoints[1])
        }

        override fun createChildren() {
            height = 44f
            width = 300f
            // With no delegate, a tap on the cross does nothing.
            cross.tapHandler = {
                delegate?.notifyChanged()
            }
            appendChild(headerText)
            appendChild(cross)
        }

        override fun updateFrame() {
            borderPoints[0] = Point2(0f, height)
            borderPoints[1] = Point2(width, height)
            super.updateFrame()
        }

        override fun onCreateChildren() {
            headerText.stem = stem
        }
    }

    class FooterModule(context: Context) : StemAttributeView(context) {
        override fun createChildren() {
            moduleName = ModuleName.FooterModule
            stemAttributeName = HashedValue.stemAttributeName
            textFormat = headerTextStyle
            height = 44f
            width = 300f
            paddingTop = 12f
            // The fields are set before super.createChildren, so the base class builds its
            // children with them already in place.
            super.createChildren()
        }
    }

    companion object {
        /**
         * Every header text view shares this style through textFormat.
         */
        val headerTextStyle = TextStyle(
            typeface = Typeface.DEFAULT_BOLD,
            fontSize = 15f,
            color = ThemeColors.gunmetal,
            alignment = Gravity.Natural
        )
    }

}
