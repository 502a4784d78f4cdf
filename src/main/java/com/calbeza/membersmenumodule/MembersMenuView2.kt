/*
 * Builds a 300-wide popup with a header above a scrolling body that hosts a PprSelectorView. The
 * stem, delegate and currentProperty set on this view are passed to the children when they are
 * created. After the first layout, the body scrolls to the renderer's selected offset and the
 * popup is aligned inside a ValidatedLayout parent. Tapping the header's cross calls refresh on
 * this view, which removes the popup through PopupManager.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ScrollContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class MembersMenuView2(context: Context): LayoutContainer(context), PopupComponent, Refreshable, StemAware {
    override var stem: Stem? = null

    var delegate: StemListener2? = null
    var currentProperty: String? = ""

    private val scroll by lazy { ScrollContainer(context) }
    private val renderer by lazy { PprSelectorView(context) }
    private val header by lazy { MembersHeader(context) }

    override fun createChildren() {
        // Without a stem, no children are built and the popup stays empty.
        if (stem == null) return

        // After the first layout: scroll to the selected entry and realign within the parent
        layout = afterLayoutOnce(verticalLayout()) {
            // The scroll is queued on the validator instead of run inside this callback, so it
            // happens after the current layout work finishes.
            DataRegistry.validator.invokeLater {
                scroll.scrollTo(0, renderer.selectedOffset.toInt())
            }

            parent?.let { parent ->
                if (parent is ValidatedLayout) {
                    val parentLayout = parent as LayoutItem
                    ValidatedLayout.alignOps.align(parentLayout, this)
                    ValidatedLayout.alignOps.centerVertically(parentLayout, this)
                    // A parent whose window y is 40 gets its y lowered by 40, which puts its top
                    // at window y 0.
                    val offsetY = parent.windowLocation.y
                    if (offsetY != 0f)
                        parent.y -= offsetY
                }
            }
        }
        width = 300f
        // Header
        header.delegate = this
        header.stem = stem
        appendChild(header)

        // Body (scroll)
        appendChild(scroll)
        scroll.appendChild(renderer)
        // These values are copied only once, here, so later changes to this view's fields do not
        // reach the renderer.
        renderer.currentProperty = currentProperty
        renderer.delegate = delegate
    }

    /**
     * Runs once the children exist and gives the renderer its data through replaceStem.
     */
    override fun onCreateChildren() {
        stem?.let {
            renderer.replaceStem(it)
        }
    }

    /**
     * The scroll viewport and the renderer are both sized to the whole view before the superclass
     * lays them out.
     */
    override fun onLayoutRequested() {
        scroll.height = height
        scroll.width = width
        renderer.height = height
        renderer.width = width
        super.onLayoutRequested()
    }

    /**
     * Refreshing closes the popup. The header's close button reaches this method through its
     * delegate.
     */
    override fun refresh() {
        PopupManager.removePopup(this)
    }

    override fun hide() {
        PopupManager.removePopup(this)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.steel)
    }

    class MembersHeader(context: Context): ValidatedLayout(context), StemAware {

        override var stem: Stem? = null
        /**
         * Set to the owning MembersMenuView2 so that the cross can close the popup.
         */
        var delegate: Refreshable? = null

        val headerText = HeaderText(context)

        val cross = CloseButton(context)

        /**
         * These points are reused on every paint instead of allocated each time. lineStart.x stays
         * 0.
         */
        private val lineStart = Point2(0f, 0f)
        private val lineEnd = Point2(0f, 0f)

        override fun onLayoutRequested() {
            // Puts the cross flush right. In a 300-wide header with a 44-wide cross, x is 256.
            cross.x = width - cross.width
            headerText.onLayoutRequested()

            alignOps.centerVertically(this, cross)
            alignOps.centerVertically(this, headerText)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.steel)

            // Draws a 1-pixel pewter line along the bottom edge, from (0, h) to (w, h).
            lineStart.y = rect.height()
            lineEnd.x = rect.width()
            lineEnd.y = rect.height()
            graphics.drawLine(ThemeColors.pewter, 1f, lineStart, lineEnd)
        }

        override fun createChildren() {
            height = 44f
            width = 300f
            headerText.stem = stem
            headerText.paddingLeft = 11f
            cross.tapHandler = {
                delegate?.refresh()
            }

            appendChild(headerText)
            appendChild(cross)
        }
    }

    class HeaderText(context: Context): StemAttributeView(context) {

        override fun createChildren() {
            moduleName = ModuleName.MembersMenuModule
            stemAttributeName = HashedValue.stemAttributeName()
            textFormat = TextStyle(
                Typeface.DEFAULT_BOLD,
                15f,
                ThemeColors.gunmetal,
                Gravity.Natural
            )

            // The height follows the text, so centerVertically in the header works with the
            // measured height and not a fixed one.
            autoSizeToTextHeight = true
            width = 300f
            super.createChildren()
        }
    }

    class CloseButton(context: Context): ValidatedLayout(context)  {
        private val innerSize = Point2(17f, 17f)
        private val outerSize = Point2(29f, 29f)

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            // Draws two diagonals inside the 44x44 box, first (17,17) to (29,29) and then (17,29)
            // to (29,17), which form an X.
            graphics.drawLine(ThemeColors.gunmetal, 1f, innerSize, outerSize)

            innerSize.y = 29f
            outerSize.y = 17f
            graphics.drawLine(ThemeColors.gunmetal, 1f, innerSize, outerSize)

            // Puts the shared points back to their starting values so the next paint draws the
            // same X.
            innerSize.y = 17f
            outerSize.y = 29f
        }

        override fun createChildren() {
            width = 44f
            height = 44f
            // Only the X lines are drawn, because this button fills no background.
            markTransparent()
        }
    }
}
