package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import app.theme.ThemeColors

/**
 * Round success badge containing an animated tick.
 *
 * Behaviour:
 *   1. Initially hidden (alpha 0).
 *   2. [animateIn] — the badge scales and fades in, and the tick is revealed
 *      by a mask that slides across it.
 *   3. [animateOut] — the badge shrinks and fades out.
 */
class SuccessBadgeView(
    context: Context
) : ValidatedLayout(context) {

    /** Tick icon, centred in the badge */
    private val tickIcon = TickIcon(context, ThemeColors.ebony)

    /**
     * Centred on both axes on every layout pass, so the tick stays in the middle whatever size the
     * badge is given.
     */
    override fun onLayoutRequested() {
        alignOps.centerVertically(this, tickIcon)
        alignOps.align(this, tickIcon)
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillOval(rect, ThemeColors.ebony)
    }

    override fun createChildren() {
        // Equal width and height make the oval filled in paintGraphics a circle.
        width = 110f
        height = 110f
        // Stays invisible until animateIn runs its tween from 0 to 1.
        alpha = 0f   // initial state — hidden
        appendChild(tickIcon)
    }

    // ── Animation ─────────────────────────────────────────────────────────────

    /**
     * Scales and fades the badge in, then starts revealing the tick.
     */
    fun animateIn() {
        // Scale and alpha share one value, so the badge grows from nothing while it fades in.
        tween(
            duration            = 0.5f,
            easing              = Easings3.easeInOutCubic,
            delay = 0.25f,
            setter         = { v -> scaleX = v; scaleY = v; alpha = v },
            from                = { 0f },
            to                  = { 1f }
        )
        // The tick is started from this same call, not from the end of the badge tween.
        tickIcon.animateStroke()
    }

    /**
     * Shrinks and fades out the badge.
     */
    fun animateOut() {
        // Ends at scale 0 and alpha 0, the reverse of animateIn but 0.1s longer.
        tween(
            duration    = 0.6f,
            easing      = Easings3.easeInOutCubic,
            setter = { v -> scaleX = v; scaleY = v; alpha = v },
            from        = { 1f },
            to          = { 0f }
        )
    }

    // ── TickIcon ──────────────────────────────────────────────────────────────

    /**
     * Draws a two-segment tick.
     * The tick is revealed left-to-right via a mask view that slides across.
     */
    class TickIcon(
        context: Context,
        private val maskColor: ArgbColor
    ) : ValidatedLayout(context) {

        /**
         * Coordinates fit the 32x24 box set in createChildren. The segments overlap between x 11
         * and 12.5 at y 23, so the joint shows no gap.
         */
        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            // Left segment of the tick
            graphics.drawLine(ThemeColors.ivory, 3f, Point2(1.5f,  12f), Point2(12.5f, 23f))
            // Right (tall) segment
            graphics.drawLine(ThemeColors.ivory, 3f, Point2(11f,   23f), Point2(31f,   2f))
        }

        override fun createChildren() {
            width  = 32f
            height = 24f
            // The mask is drawn over the tick and filled with the badge colour, so the parts it
            // covers look like background.
            appendChild(maskView)
        }

        /** Mask view that slides left-to-right to reveal the tick */
        private val maskView = ValidatedLayout(context)

        override fun onCreateChildren() {
            maskView.setBackgroundColor(maskColor.argb)
        }

        /**
         * At x 0 the mask covers the whole tick.
         */
        override fun onLayoutRequested() {
            maskView.width  = width
            maskView.height = height
        }

        /**
         * Slides the mask view across to reveal the tick from left to right.
         */
        fun animateStroke() {
            // Moves the mask from x 0 to the full width, where it lies wholly past the tick's
            // right edge. Width is read when the tween asks for it.
            tween(
                duration = 0.3f,
                easing = Easings3.easeInOutCubic,
                delay = 0.65f,
                setter = { v -> maskView.x = v },
                from = { 0f },
                to = { this@TickIcon.width },
            )
        }
    }
}
