/*
 * A selectable switcher item: an optional icon, a text label and a thin underline, laid out from
 * the left edge at a fixed height of 35. It registers itself as a delegate of whichever Stem is
 * assigned, and by default takes its id from that stem's label. Setting text marks the item for
 * re-creation, and onCreateChildren later copies that text into the label. Selection switches the
 * label between the regular and bold styles. The underline's width follows tweens or direct
 * spacing values, and the item's scale is set once on first paint, then by setSpacing or
 * setOffset.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

open class LateralSwitcherItem5(context: Context) : ValidatedLayout(context), StemDataListener {

    val icon = BitmapView(context)
    val title = LabelView(context)

    var imageName: String? = null

    /**
     * Set by the text setter and cleared in onCreateChildren, so the label is updated once per
     * change.
     */
    var textChanged = false
    override var text: String = ""
        set(value) {
            textChanged = true
            markNeedsCreate()
            field = value
        }

    var preselected = true
    private var iconGap = 11f

    private val underline = UnderlineView(context)
    private var idValue: String = ""

    /**
     * An explicit id wins, and with no stem the id is "". When the label is missing or empty
     * nothing is cached, so the lookup repeats on each read.
     */
    override var id: String
        get() {
            if (idValue != "")
                return idValue
            val stem = stem ?: return ""
            // The label of the stem is looked up once and cached.
            val value = stem.data[HashedValue.labelKey] ?: ""
            idValue = value
            return value
        }
        set(value) {
            idValue = value
        }

    /**
     * Sets the pivot that scaleX and scaleY work around: (0, 0) after createChildren, and (0, 1)
     * once setSpacing runs.
     */
    private fun setAnchorPoint(point: Point2) {
        pivotX = point.x
        pivotY = point.y
    }

    /**
     * Detaches from the old stem before attaching to the new one. Assigning the same stem removes
     * it and adds it back, and still marks the item for re-creation.
     */
    override var stem: Stem? = null
        set(value) {
            field?.apply { removeDelegate(this@LateralSwitcherItem5) }
            value?.apply { addDelegate(this@LateralSwitcherItem5) }
            field = value
            markNeedsCreate()
        }

    override var delegate: ItemSelectionListener? = null

    override var active = false

    override var animationGroup: AnimationGroup? = null

    override var itemSelected = false

    override var setUnderLine: Boolean = false

    override var hideUnderLine: Boolean = false

    /**
     * Forwarded to the underline here, and copied again in createChildren.
     */
    override var lineColor: ArgbColor = ThemeColors.forest
        set(value) {
            underline.lineColor = value
            field = value
        }

    companion object {
        /**
         * Both styles share font size 22; only the typeface and color differ.
         */
        val unselectedStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 22f,
            color = ThemeColors.smoke,
            alignment = Gravity.Left
        )
        val selectedStyle = TextStyle(
            typeface = Typeface.DEFAULT_BOLD,
            fontSize = 22f,
            color = ThemeColors.ivory,
            alignment = Gravity.Left
        )
    }

    /**
     * Guards the one-time scale computation in paintGraphics.
     */
    private var scaleApplied = false
    override var idealScaleFactor: Float = 1.0f
    /**
     * 0 means no enforced factor, so idealScaleFactor is used wherever the two are compared.
     */
    override var enforcedScaleFactor: Float = 0.0f
    private var minScaleFactor = 0.0f

    /**
     * The fraction of App.usableWidth that the item spans on screen.
     */
    private var widthRatio = 0.9f

    override fun handleSelection() {
        title.textFormat = selectedStyle
        itemSelected = true
        updateUnderline()
    }

    override fun prepareSelection() {
        title.textFormat = unselectedStyle

        // Deferred through the validator. The observer sets width to usableWidth * 0.9 divided by
        // the active scale factor, for example 400 * 0.9 / 0.75 = 480.
        DataRegistry.validator.invokeLater {
            App.addObserver(this@LateralSwitcherItem5) { app ->
                width = (app.usableWidth * widthRatio * 1) / if (enforcedScaleFactor == 0.0f) idealScaleFactor else enforcedScaleFactor
            }
        }
        itemSelected = false
    }

    override fun onAttributesSet(
        stem: Stem,
        updateData: AttributeSet
    ) = super<StemDataListener>.onAttributesSet(stem, updateData)

    override fun onStemAdded(
        stem: Stem,
        insertStem: Stem
    ) = super<StemDataListener>.onStemAdded(stem, insertStem)

    override fun onStemRemoved(stem: Stem) = super<StemDataListener>.onStemRemoved(stem)
    override fun onDetachStem() = super<StemDataListener>.onDetachStem()
    override fun onStemCleared() = super<StemDataListener>.onStemCleared()

    /**
     * The label starts iconGap past the icon's width, for example an icon 24 wide puts the label
     * at x 35.
     */
    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        height = 35f

        imageName?.apply {
            icon.name = "lateralswitcher/${this}.png"
        }

        icon.x = 0f
        alignOps.align(this, icon)
        appendChild(icon)

        title.apply {
            textFormat = unselectedStyle
            autoSizeToTextWidth = true
            height = 32f
            x = icon.width + iconGap
            alignOps.align(this@LateralSwitcherItem5, this)
            this@LateralSwitcherItem5.appendChild(this)
        }

        // Kept out of layout so alignment ignores it; its position comes only from
        // updateUnderline.
        underline.apply {
            visible = false
            includeInLayout = false
            updateUnderline()
            this@LateralSwitcherItem5.appendChild(this)
        }
        underline.lineColor = lineColor

        setAnchorPoint(Point2(0f, 0f))
    }

    /**
     * The underline sits at the bottom of the centred text. With height 35 and text height 21,
     * bottomGap is 7 and y is 28. Until active is set the width stays 1.
     */
    fun updateUnderline() {
        val bottomGap = round((height - title.formatter.height.toFloat()) / 2)
        underline.width = if (active) title.formatter.width.toFloat() else 1f
        underline.x = title.x
        underline.y = height - bottomGap
    }

    private var animationDuration = 0.35f
    private var widthAnimation: TweenAnimation? = null
    private var scaleAnimation: TweenAnimation? = null
    override fun reset() {}
    /**
     * Cancels any running width tween first, so two tweens never write underline.width at once;
     * the line then grows from 1 to realWidth.
     */
    override fun applyLayout() {
        underline.visible = true
        widthAnimation?.cancel()

        widthAnimation = tween(
            from = { 1f },
            to = { realWidth },
            duration = animationDuration,
            easing = easing,
            setter = {
                underline.width = it
            }
            )
    }
    override fun setExpanded(expanded: Boolean) {}
    override fun setOffset(offset: Float, max: Float) {
        // Width is set before the early return, so it is updated even when no scaling runs. With
        // usableWidth 400, ratio 0.9 and max 1.2 it is 300.
        width = (App.usableWidth * widthRatio * 1) / max
        // When offset already equals max no tween runs; otherwise scale eases from offset to max
        // over 0.35 s.
        if (offset == max) return
        scaleAnimation?.cancel()
        scaleAnimation = tween(
            from = { offset },
            to = { max },
            duration = animationDuration,
            easing =  Easings3.easeOutCubic,
            setter = {
                    this@LateralSwitcherItem5.scaleX = it
                    this@LateralSwitcherItem5.scaleY = it
            }
        )
    }

    private var easing: (Float) -> Float = Easings3.easeOutCubic
    /**
     * The underline gets title width * spacing, floored at 1. Default scale runs from 0.7 at
     * spacing 0 to 1.0 at spacing 1. With a computed idealScaleFactor it is ideal * spacing,
     * floored at 0.7: 0.75 * 0.5 = 0.375 gives 0.7.
     */
    override fun setSpacing(spacing: Float) {
        setAnchorPoint(Point2(0f, 1f))
        if (!hideUnderLine) underline.apply {
            width = Math.max(title.formatter.width.toFloat() * spacing, 1f)
            visible = width > 1f //hide if there is no width on the underline.
        }
        var scale = (0.3f * spacing) + 0.7f
        if (idealScaleFactor != 1f) {
            scale = idealScaleFactor * spacing
            if (scale < 0.7f) {
                scale = 0.7f
            }
        }
        this@LateralSwitcherItem5.scaleX = scale
        this@LateralSwitcherItem5.scaleY = scale
    }

    /**
     * The reverse of applyLayout at half the duration. The underline is hidden only when the
     * shrink completes.
     */
    override fun refreshDisplay() {
        widthAnimation?.cancel()
        widthAnimation = tween(
            from = { realWidth },
            to = { 1f },
            duration = animationDuration / 2,
            easing = easing,
            setter = {
                underline.width = it
            }
            ).onComplete { underline.visible = false }
    }

    /**
     * Setting active first makes updateUnderline use the full text width instead of 1.
     */
    override fun resetState() {
        active = true
        updateUnderline()
        underline.visible = true
    }

    /**
     * Runs only after a text change, then resizes the underline for the new text.
     */
    override fun onCreateChildren() {
        if(textChanged) {
            textChanged = false
            title.text = text
            updateUnderline()
        }
    }

    /**
     * Stops both tweens before detaching. Setting stem to null makes the setter call
     * removeDelegate on the same stem again and mark the item for re-creation.
     */
    override fun onStemRefresh() {
        widthAnimation?.cancel()
        scaleAnimation?.cancel()
        stem?.removeDelegate(this)
        stem = null
    }

    /**
     * Text width capped at width minus 10: width 300 with text 320 gives 290.
     */
    private val realWidth : Float
        get() {
            return if(title.formatter.width.toFloat() > width) width - 10f else title.formatter.width.toFloat()
        }

    override fun paintGraphics(
        graphicsRect: ScaledRectF,
        graphics: ShapeRenderer
    ) {
        // The scale is worked out once, on the first paint.
        if (!scaleApplied) {
            // Clamped to [minScaleFactor, 1]. With usableWidth 400 and widthRatio 0.9 the target
            // is 360: lineSpacing 480 gives 0.75, while 300 gives 1.2, clamped to 1. A lineSpacing
            // of 0 gives Infinity, which min also turns into 1.
            idealScaleFactor = max(minScaleFactor, min(1.0f, (App.usableWidth * widthRatio) / title.formatter.width.toFloat()))
            if (enforcedScaleFactor != 0.0f) {
                // The unscaled width is divided by the factor so that, once scaled by the same
                // factor, it spans usableWidth * widthRatio on screen: 360 / 0.75 = 480.
                width = ((App.usableWidth * widthRatio) * 1) / enforcedScaleFactor
            } else {
                width = ((App.usableWidth * widthRatio) * 1) / idealScaleFactor
            }
            scaleX = if (enforcedScaleFactor != 0.0f) {
                enforcedScaleFactor
            } else {
                idealScaleFactor
            }
            scaleY = scaleX
            scaleApplied = true
        }
        // A one-shot request consumed on the next paint. Here the cap is the full width, without
        // the 10 taken off realWidth.
        if (setUnderLine) {
            underline.width = if (title.formatter.width.toFloat() > width) width else title.formatter.width.toFloat()
            underline.visible = true
            setUnderLine = false
        }
    }

    /**
     * A 2-high bar that fills its whole paint rect with lineColor. Changing the color invalidates
     * the graphics so it repaints.
     */
    class UnderlineView(context: Context) : ValidatedLayout(context) {
        var lineColor: ArgbColor = ThemeColors.forest
            set(value) {
                field = value
                invalidateGraphics()
            }

        override fun createChildren() {
            height = 2f
        }

        override fun paintGraphics(
            graphicsRect: ScaledRectF,
            graphics: ShapeRenderer
        ) {
            graphics.fillRect(graphicsRect, lineColor)
        }
    }
}
