/*
 * Switcher title label that scales its text to fit and draws an animated underline beneath it. The
 * first layout either uses enforcedScaleFactor or derives idealScaleFactor from how the text fits
 * 90% of the usable width. It then widens the view by the inverse scale so the scaled item still
 * spans that 90%. setSpacing shrinks scale and underline together by a fraction, and applyLayout
 * and refreshDisplay tween the underline in and out. Each new tween cancels the stored previous
 * one.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Underlined label whose scale stays between 0.7 and 1 and whose width is set so the item fills
 * 90% of the app's usable width once scaled.
 */
open class SwitcherItemView(context: Context) : LabelView(context),
    CardTitle {
    companion object {
        private val normalTextFormat = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 22f,
            color = ThemeColors.smoke,
            Gravity.Left
        )
        /**
         * Both styles use 22pt, so selection changes only weight and colour.
         */
        private val selectedTextFormat = TextStyle(
            typeface = Typeface.DEFAULT_BOLD,
            fontSize = 22f,
            color = ThemeColors.ivory,
            Gravity.Left
        )
    }

    override var animationGroup: AnimationGroup? = null
    override var active: Boolean = false
    override var setUnderLine: Boolean = false
    /**
     * Zero means not enforced; any other value replaces idealScaleFactor when sizing and scaling.
     */
    override var enforcedScaleFactor: Float = 0f
    /**
     * Stays 1 until the first layout, and setSpacing treats exactly 1 as its own case.
     */
    override var idealScaleFactor: Float = 1f
    override var delegate: ItemSelectionListener? = null
    override var hideUnderLine: Boolean = false
    private val underline = LineView(context)
    override var itemSelected: Boolean = false
    override var stem: Stem? = null
    private var cachedId = ""
    override var id: String
        get() {
            // An empty cache counts as unset, so an empty buildEventKey result is rebuilt on each
            // read; with no stem the id is empty.
            if (cachedId != "") return cachedId
            else {
                val m = stem ?: return ""
                cachedId = buildEventKey(m) ?: ""
                return cachedId
            }
        }
        set(value) { cachedId = value }
    override var lineColor: ArgbColor = ThemeColors.forest
        set(value) {
            field = value
            underline.lineColor = value
        }

    // Text width, trimmed when it would overflow the view.
    private fun getRealWidth(): Float {
        // For example, text 300 wide in a 250-wide view gives 240.
        if (formatter.width.toFloat() > width) return (width - 10f)
        return formatter.width.toFloat()
    }

    private fun setAnchorPoint(point: Point2) {
        pivotX = point.x
        pivotY = point.y
    }

    private val animationDuration: Float = 0.35f
    private var widthAnimation: TweenAnimation? = null
    private var scaleAnimation: TweenAnimation? = null
    private var easing: (Float) -> Float = Easings3.easeOutCubic

    fun animateScale(from: Float, to: Float) {
        // Using the inverse of the target scale keeps the scaled item at 90% of usable width:
        // usable 400 and to 0.8 give width 450, shown as 360.
        width = App.usableWidth * widthFraction * 1 / to
        if (from == to) return
        scaleAnimation?.cancel()
        scaleAnimation = tween(
            { scale ->
                scaleX = scale
                scaleY = scale
            }, // setter
            { from }, // start
            { to }, // end
            animationDuration, // duration
            Easings3.easeOutCubic // easing
        )
    }

    final override fun setExpanded(expanded: Boolean) {
    }

    private var scaleInitialized = false
    /**
     * About 0.773, so the 22pt text never renders below the size of 17pt.
     */
    private val minIdealScale = 17f/22f
    private fun updateUnderline() {
        // We want to have the underline match the height of the formatter's text
        // rather than the actual full height of the whole view, so we get the Y value
        // and subtract that from the height.
        val heightOffset = round((height - formatter.height.toFloat())/2).toFloat()
        // Height 35 and text height 27 give offset 4, placing the underline at y 31; it spans the
        // text only while active.
        underline.width = if (active) formatter.width.toFloat() else 1f
        underline.y = height - heightOffset
    }
    final override fun resetState() {
        active = true
        updateUnderline()
        underline.visible = true
    }

    private val widthFraction = 0.9f
    final override fun applyLayout() {
        underline.visible = true
        // Cancelling a running shrink from refreshDisplay stops it overwriting the growing
        // underline.
        widthAnimation?.cancel()
        widthAnimation = tween(
            { underline.width = it }, // setter
            { 1f }, // start
            { getRealWidth()}, // end
            animationDuration, // duration
            easing // easing
        )
    }

    final override fun setSpacing(fraction: Float) {
        // A pivot at x 0, y 100 keeps the left edge fixed while scaling.
        setAnchorPoint(Point2(0f, 100f))
        if (!hideUnderLine) {
            underline.width = max(formatter.width.toFloat() * fraction, 1f)
            underline.visible = underline.width > 1f
        }
        // The scale follows the fraction but never drops below 70%.
        if (idealScaleFactor == 1f) {
            // Fraction 0 gives 0.7, 0.5 gives 0.85, and 1 gives full size.
            val result = 0.7f + (0.3f * fraction)
            scaleX = result
            scaleY = result
        } else {
            // With ideal 0.8, fraction 0.5 gives 0.4 and falls back to 0.7; fraction 1 gives 0.8.
            val useFull = (idealScaleFactor * fraction >= 0.7)
            val result = when (useFull) {
                true -> idealScaleFactor * fraction
                false -> 0.7f
            }
            scaleX = result
            scaleY = result
        }
    }

    final override fun onDetachStem() {
        super<CardTitle>.onDetachStem()
    }

    final override fun handleSelection() {
        textFormat = selectedTextFormat
        itemSelected = true
    }

    final override fun prepareSelection() {
        textFormat = normalTextFormat
        // Keep the width in step with the app's usable size.
        DataRegistry.validator.invokeLater {
            // Registration is deferred through the validator; dividing by the active scale factor
            // keeps the scaled item at 90% of usable width.
            App.addObserver(this) { app ->
                val unselectedWidth = app.usableWidth * widthFraction * 1
                width = unselectedWidth / if (enforcedScaleFactor != 0f) enforcedScaleFactor else idealScaleFactor
            }
        }
        itemSelected = false
    }

    final override fun onLayoutRequested() {
        super.onLayoutRequested()
        // The scale is worked out once, on the first layout.
        if (!scaleInitialized) {
            val unselectedWidth = App.usableWidth * widthFraction * 1
            // The ratio is clamped to 17/22 through 1: usable 400 gives 360, so text 450 wide
            // yields 0.8 and width 450, text 200 wide yields 1, and text 600 wide yields about
            // 0.773.
            idealScaleFactor = max(minIdealScale, min(1f, unselectedWidth / formatter.width.toFloat()))
            if (enforcedScaleFactor != 0f) {
                width = unselectedWidth / enforcedScaleFactor
                scaleX = enforcedScaleFactor
                scaleY = enforcedScaleFactor
            } else {
                width = unselectedWidth / idealScaleFactor
                scaleX = idealScaleFactor
                scaleY = idealScaleFactor
            }
            scaleInitialized = true
            updateUnderline()
        }
        // One-shot request: the underline takes the text width clipped to the view, without
        // getRealWidth's 10 trim, and then the flag clears.
        if (setUnderLine) {
            val realWidth = if (formatter.width.toFloat() > width) width
            else formatter.width.toFloat()
            underline.width = realWidth
            underline.visible = true
            setUnderLine = false
        }
    }


    final override fun reset() {
    }

    fun getValue2() {
    }

    final override fun onAttributesSet(stem: Stem, attributes: AttributeSet) {
        super<CardTitle>.onAttributesSet(stem, attributes)
    }

    final override fun refreshDisplay() {
        // Shrinks from the current text width in half the duration, replacing any running grow.
        widthAnimation?.cancel()
        // Shrink the underline, then hide it
        widthAnimation = tween(
            { underline.width = it }, // setter
            { getRealWidth() }, // start
            { 1f}, // end
            animationDuration / 2, // duration
            easing // easing
        ).onComplete {
            underline.visible = false
        }
    }

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        height = 35f
        paddingTop = 5f

        super.createChildren()

        textFormat = normalTextFormat
        underline.visible = false
        appendChild(underline)
        // A property initializer bypasses the custom setter, so the initial colour is copied to
        // the underline here.
        underline.lineColor = lineColor
        setAnchorPoint(Point2(0f, 0f))
    }


    final override fun onStemAdded(stem: Stem, insertStem: Stem) {
        super<CardTitle>.onStemAdded(stem, insertStem)
    }

    final override fun onStemRemoved(stem: Stem) {
        super<CardTitle>.onStemRemoved(stem)
    }

    override fun onStemRefresh() {
        widthAnimation?.cancel()
        scaleAnimation?.cancel()
        // The cached id is kept; if none was cached, id now reads empty.
        stem?.removeDelegate(this)
        stem = null
    }
}
