/*
 * Builds a collapsible menu group: a MenuButton header with an icon, a label and a chevron, over
 * an AtoZMenuView list that slides out beneath it. Setting open turns the chevron at once, and the
 * next layout pass slides the list; each frame of that slide resizes the parent and calls
 * notifyPather. The stem is passed to the button and to the list as each is bound, and this menu
 * adds itself as that stem's delegate.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Easings4
import com.calbeza.gen6.ui.ExpandableButtonContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import device.DeviceInfo

internal class AtoZMenu(context: Context): ExpandableButtonContainer<AtoZMenu.MenuButton, AtoZMenuView>(context), StemAware{

    /**
     * Moves this menu's delegate registration from the old stem to the new one; assigning the same
     * stem again removes it and then adds it back.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    override val button by lazy { MenuButton(context) }

    private var openAnimation : TweenAnimation? = null

    override val container by lazy { AtoZMenuView(context) }

    override var open = false
        set(value) {
            if (value == field) return
            super.open = value
            // The previous chevron tween is cancelled so only one of them writes progress; the
            // target is 1 when opening and 0 when closing.
            openAnimation?.cancel()
            openAnimation = if (value) tween({ button.chev.progress = it }, {button.chev.progress}, ByFullScalingProvider, animationDuration, Easings3.easeOutCubic) else
                tween({ button.chev.progress = it }, {button.chev.progress}, ByZeroScalingProvider, animationDuration, Easings3.easeOutCubic)
            field = value
        }

    override fun onLayoutRequested() {
        button.width = width
        // openChanged is cleared before the slide starts, so later layout passes only resize; the
        // running slide is cancelled first so two slides don't both set container.y.
        if (openChanged){
            openChanged = false
            changeAnimation?.cancel()
            // Open slides the list to y = button.height, just below the header; closed slides it
            // to button.height - container.height, which puts its bottom edge level with the
            // header's bottom. A 45 high header with a 200 high list gives 45 open and -155
            // closed.
            changeAnimation = if (open) tween({ container.y = DeviceInfo.alignToPixel(it); parent?.height = height; notifyPather() }, {container.y}, { button.height }, animationDuration, Easings4.quadInOut) else
                tween({ container.y = DeviceInfo.alignToPixel(it); parent?.height = height; notifyPather() }, {container.y}, { button.height - container.height }, animationDuration, Easings4.quadInOut)
        }
        if (open){
            container.width = width
        }
    }

    override fun createChildren() {
        // Width is set before the base class creates children, so they are laid out against
        // App.usableWidth.
        width = App.usableWidth.toFloat()
        super.createChildren()
    }

    /**
     * Binds the group's list ahead of its first opening, so its rows exist (and can be given a
     * delegate) while the group is still closed.
     */
    fun buildChildren() {
        if (!containerInitialized) bindContainer()
    }

    override fun onButtonBound(button: MenuButton) {
        button.stem = stem
    }

    override fun onContainerBound(container: AtoZMenuView) {
        container.stem = stem
    }

    /**
     * Header row: a 22 by 22 icon box at (2, 12), text indented 35, and a chevron after the text,
     * on a 45 high row that spans the full width.
     */
    class MenuButton(context: Context): StemTextView(context){

        private val chevron by lazy { ChevronView(context) }
        val chev get() = chevron

        private val iconCont by lazy { ValidatedLayout(this.context) }

        private val classificationIcon by lazy { BitmapView(context) }

        private val fillColor = ThemeColors.iron
        private val strokeColor = ThemeColors.transparent

        private val gradientStops = floatArrayOf(0.0f, 1.0f)
        private val gradientRadii = FloatArray(4)

        private var clipRect = ScaledRectF()

        override fun updateFrame() {
            super.updateFrame()
            // Rebuilt on every frame update, so the filled band covers the top 70% of the current
            // size, for example 31.5 of a 45 high row.
            clipRect = ScaledRectF(0.0f, 0.0f, width, height * 0.7f)
        }

        override fun onLayoutRequested() {
            super.onLayoutRequested()
            iconCont.y = 12.0f
            iconCont.x = 2.0f

            // Placed 45 units past formatter.width and snapped to a pixel, so it follows the
            // label's measured width.
            chev.x = DeviceInfo.alignToPixel(formatter.width + 45.0f)
        }

        override fun createChildren() {
            super.createChildren()
            iconCont.width = 22.0f
            iconCont.height = 22.0f
            appendChild(iconCont)
            // Read once, when the children are created; with no stem or no IconName the name falls
            // back to empty, and a stem set later doesn't change the icon here.
            val nameString = stem?.data?.get(HashedValue.IconName) ?: ""
            classificationIcon.name = "atozmenumodule/${nameString}.png"
            classificationIcon.alpha = 0.8f
            ValidatedLayout.alignOps.centerVertically(iconCont, classificationIcon)
            ValidatedLayout.alignOps.align(iconCont, classificationIcon)

            iconCont.appendChild(classificationIcon)

            paddingLeft = 35.0f
            textFormat = MenuTextStyles.menuTextStyle
            height = 45.0f
            percentWidth = WidthFraction.Full.value

            chev.setChevronSize(13.0f)
            // the chevron's x is set in onLayoutRequested
            ValidatedLayout.alignOps.centerVertically(this, chev)
            markTransparent()
            appendChild(chev)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(clipRect, fillColor)
            graphics.drawGradientPathRoundRect(rect, fillColor, strokeColor, gradientStops, gradientRadii)
        }

    }

    private object ByFullScalingProvider : () -> Float{
        override operator fun invoke(): Float = 1.0f
    }

    private object ByZeroScalingProvider : () -> Float{
        override operator fun invoke(): Float = 0.0f
    }

    private var changeAnimation : TweenAnimation? = null

}
