/*
 * Shows a fraction read from a stem as a circular indicator. It draws a silver disc and, centered
 * on top of it, a pie slice whose sweep is that fraction of a full turn and a smaller disc with a
 * rounded percentage label. The fraction is computed in onCreateChildren and pushed into both
 * inner views. Each inner view then tweens from the value its field held when the tween was
 * started to its progress field, over 0.4 seconds after a 0.1 second delay.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import app.theme.ThemeColors

class FormatSpan(context: Context) : ValidatedLayout(context) {

    var stem: Stem? = null

    private val progressRing = ProgressRing(context)

    private val percentLabel = PercentLabel(context)

    /**
     * Keys used to look up the total and current values in the stem's data.
     */
    var fullValAttribute = HashedValue.fullVal()
    var currValAttribute = HashedValue.currVal()

    override fun createChildren() {
        markTransparent()
        width = 50f
        height = 50f

        appendChild(progressRing)
        appendChild(percentLabel)
    }

    override fun onLayoutRequested() {
        alignOps.align(this, progressRing)
        alignOps.centerVertically(this, progressRing)

        alignOps.align(this, percentLabel)
        alignOps.centerVertically(this, percentLabel)
    }

    class ProgressRing(context: Context) : ValidatedLayout(context) {

        /**
         * Target fraction for the tween; sweep is the value actually drawn.
         */
        var progress: Float = 0f

        var sweep: Float = 0f

        override fun createChildren() {
            markTransparent()
            width = 50f
            height = 50f
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            // Sweep is a fraction scaled to degrees, so 0.25 draws a 90 degree slice starting at
            // 270.
            graphics.drawPieSlice(rect, ThemeColors.tan, 270f, sweep.times(360), false)
        }

        fun animateProgress() {
            val start = if (progress != 0f) progress else 0f
            // The start is captured as a number when this is called, while the end is read through
            // a lambda. Each step stores the eased value in sweep and repaints the ring.
            tween(
                { sweep = it; invalidateGraphics() },
                { start },
                { progress },
                duration = 0.4f,
                easing = Easings3.easeInCubic,
                delay = 0.1f
            )
        }
    }

    class PercentLabel(context: Context) : ValidatedLayout(context) {
        var progress2 = 0f
        val label = LabelView(context)


        override fun createChildren() {
            markTransparent()
            width = 38f
            height = 38f

            label.height = 38f
            label.width = 38f
            label.textFormat = OfferCardView2.highlightStyle
            label.text = "0%"

            appendChild(label)
        }

        override fun onLayoutRequested() {
            alignOps.centerVertically(this, label)
            alignOps.align(this, label)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillOval(rect, ThemeColors.frost)
        }

        fun animatePercent() {
            val start = if (progress2 != 0f) progress2 else 0f
            // Each step rounds value * 100 with rint, which breaks ties toward even, so 0.125
            // shows 12%. A positive infinite value shows 0%.
            tween(
                { if(it != Float.POSITIVE_INFINITY)label.text = "${Math.rint((it * 100f).toDouble()).toInt()}%" else label.text = "0%"  },
                { start },
                { progress2 },
                duration = 0.4f,
                easing = Easings3.easeInCubic,
                delay = 0.1f
            )
        }
    }

    /**
     * The tweens are started before the progress fields are set. Their end values are read through
     * lambdas on those fields rather than passed in as numbers.
     */
    override fun onCreateChildren() {
        animateProgress()
        val progress = calculateProgress()
        progressRing.progress = progress
        percentLabel.progress2 = progress

    }

    /**
     * Returns curr / full, or 0 when there is no stem or either string is missing or not a number.
     * Example: curr 30 and full 120 give 0.25, drawn as a quarter slice and 25%. A full of 0 gives
     * an infinite result, or NaN when curr is also 0, not 0.
     */
    private fun calculateProgress(): Float {
        val stem = stem ?: return 0f
        val fullStr = stem.data.getString(fullValAttribute)
        val currStr = stem.data.getString(currValAttribute)

        val full = fullStr?.toFloatOrNull() ?: return 0f
        val curr = currStr?.toFloatOrNull() ?: return 0f

        return curr / full
    }

    fun animateProgress() {
        progressRing.animateProgress()
        percentLabel.animatePercent()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillOval(rect, ThemeColors.silver)

    }

    /**
     * Repaints the ring with its current sweep but starts a new tween only for the label.
     */
    fun restartAnimation() {
        progressRing.invalidateGraphics()
        percentLabel.animatePercent()
    }
}
