/*
 * Toggleable icon that opens a popup explaining the map advantage for a team. Tapping the icon
 * marks it active, creates a MapAdvantagePopup below it and passes the team name and itself as
 * delegate. Closing the popup calls refresh on the icon, which returns it to the inactive image.
 * The icon image is only swapped during the create pass, after setActive has set the dirty flag.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App

class MapAdvantageIcon(context: Context) : ValidatedLayout(context), Refreshable {

    companion object{
        val textStyle = TextStyle(Typeface.DEFAULT, 14F, ThemeColors.cinder, Gravity.Left, lineSpacing = .7368421f)
    }

    private val iconView = BitmapView(context)
    /**
     * stateDirty and activeFlag are written by setActive and read by onCreateChildren. This defers
     * the image change to the next create pass.
     */
    private var stateDirty = false
    private var activeFlag = false
    var teamName: String? = null

    override fun onLayoutRequested() {
        iconView.apply {
            width = 12F
            height = 12F
        }
        ValidatedLayout.alignOps.align(this, iconView)
        ValidatedLayout.alignOps.centerVertically(this, iconView)
    }

    override fun onCreateChildren() {
        // Without the dirty flag, a create pass leaves the current image untouched.
        if (stateDirty) {
            iconView.name = if (activeFlag) "fixtureicons/MapAdvantageGreenActive.png" else "fixtureicons/MapAdvantageGreen.png"
            stateDirty = false
        }
    }

    override fun createChildren() {
        height = 44F
        width = 44F
        iconView.name = "fixtureicons/MapAdvantageGreen.png"
        appendChild(iconView)
        // The popup is placed below the icon, shifted left by half the icon's width. anchorX keeps
        // the icon's window x so the popup can later position its arrow under the icon.
        tapHandler = { _ ->
            setActive(true)
            val popup = MapAdvantagePopup(context).apply {
                this.teamName = this@MapAdvantageIcon.teamName
                this.delegate = this@MapAdvantageIcon
            }
            val anchorPoint = windowLocation
            val anchorX = anchorPoint.x + iconView.x - (iconView.width / 2)
            val anchorY = anchorPoint.y + iconView.y + iconView.height
            popup.x = anchorX
            popup.y = anchorY
            popup.anchorX = iconView.windowLocation.x
            PopupManager.addPopup(popup)
        }
    }

    /**
     * Called as the popup's delegate when the popup closes. It returns the icon to its inactive
     * image.
     */
    override fun refresh() {
        setActive(false)
        App.removeObserver(this)
    }

    private fun setActive(value: Boolean) {
        stateDirty = true
        markNeedsCreate()
        activeFlag = value
    }

    class MapAdvantagePopup(context: Context): ValidatedLayout(context), PopupComponent{
        private val label = AttributedTextView(context)
        private val arrow = PopupArrow(context)
        private val arrowRect by lazy{ ScaledRectF() }

        var anchorX: Float? = null
        var delegate: Refreshable? = null
        var teamName: String? = null

        override fun createChildren() {
            markTransparent()
            label.textFormat = textStyle
            label.autoSizeToTextHeight = true
            // "{TeamName}" in the localized text is replaced with a case-sensitive match, using
            // "N/A" when no team name was set.
            label.onChangedWithTransform("matchadvantagepopup", ModuleName.LateralSwitcher){ labelText ->
                var content = labelText
                content = content.replace("{TeamName}", teamName ?: "N/A", false)
                return@onChangedWithTransform content
            }
            appendChild(label)
            appendChild(arrow)
            // Tapping anywhere on the popup closes it and lets the icon reset itself.
            tapHandler = {_ ->
                PopupManager.removePopup(this)
                delegate?.refresh()
            }
        }

        override fun onLayoutRequested() {
            label.apply {
                width = 280F
                val labelFormat = formatter

                x = 15F
                y = 17F

                // The label is limited to 280 and narrowed to the formatter's measured width when
                // that is smaller.
                if (labelFormat.width.toFloat() < 280F) {
                    width = labelFormat.width.toFloat()
                }
            }

            // The width adds 40 around the label. The height adds the 17 top offset twice, for
            // example a 40-high label gives a height of 74.
            width = (label.width + 40)
            height = (label.height + (label.y*2))

            // This centres the popup on its anchor, plus 6. For example, with x 100 and width 200,
            // x becomes 6.
            x = x - ((width)/2) + 6

            // keep the popup from running past the usable screen edge
            App.addObserver(this){
                // For example, with x 300, width 120 and usable width 400, the overflow is 20, so
                // x becomes 280.
                if(x + width > it.usableWidth){
                    val difference = (x + width) - it.usableWidth
                    x = (x - difference)
                }
            }

            if(anchorX != null){
                // anchorX is a window coordinate, so subtracting the popup's x gives the arrow's
                // local position.
                arrow.x = anchorX!! - x
            }

            // The rounded body starts at y 9, which is where the 5-high arrow placed at y 4 ends,
            // so the arrow sits directly on top of the body.
            arrowRect.setBounds(
                    0F,
                    9F,
                    width - 10,
                    height - 12,
            )
        }

        override fun show() {
            PopupManager.removePopup(this)
            delegate?.refresh()
        }

        override fun hide() {
            PopupManager.removePopup(this)
            delegate?.refresh()
        }

        override val showAnimation: TweenAnimation get() {
            // The y value is captured when the animation is built. Over 0.75 the popup fades in
            // from 0 to 1 while sliding up from 10 below that position.
            val yPos = y
            return tween(setter = { opacity ->
                alpha = opacity
                y = (yPos + 10F) - (10F * opacity)
            }, { 0F }, { 1F }, 0.75F, easing = Easings3.easeOutCubic)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRoundRect(arrowRect, ThemeColors.ash, 2f)
        }

        private class PopupArrow(context: Context): ValidatedLayout(context){

            companion object{
                /**
                 * The first and last points are the same, which closes a triangle with its apex at
                 * (6, 0) and its base along y 5 from 0 to 12. This fills the 12 by 5 size set in
                 * createChildren.
                 */
                val arrowPoints = arrayOf(
                        Point2(6F, 0F),
                        Point2(0F, 5F),
                        Point2(12F, 5F),
                        Point2(6F, 0F)
                )
            }

            override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
                graphics.drawPolygon(arrowPoints, ThemeColors.ash)
            }

            override fun createChildren() {
                markTransparent()
                y = 4F
                width = 12F
                height = 5F
            }
        }
    }
}
